/*
 * Rewrites a JPEG file's metadata in place through a chain of steps. Each step streams the current
 * file into one shared temporary file with a commons-imaging rewriter, then copies that file back
 * over the original. writeMetaData sets the order: optional XMP removal, optional EXIF removal, an
 * IPTC rewrite, an EXIF rewrite and, only when the creation date changed, an XMP date update. Each
 * step reads what the previous one left, so later steps see earlier edits. MetaData supplies the
 * title, description, keywords and dates.
 */
package com.dorvevik.uploader.util;

import com.adobe.internal.xmp.XMPConst;
import com.adobe.internal.xmp.XMPDateTime;
import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.impl.XMPDateTimeImpl;
import com.adobe.internal.xmp.impl.XMPMetaImpl;
import com.adobe.internal.xmp.impl.XMPMetaParser;
import com.adobe.internal.xmp.impl.XMPSerializerHelper;
import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.meta.MetaData;
import com.dorvevik.uploader.meta.PixelIptcRecord;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegPhotoshopMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;
import org.apache.commons.imaging.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.PhotoshopApp13Data;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

/**
 * Utility for writing Iptc, Exif and Xmp data in jpeg's images.
 */
public final class IptcUtils {

    /**
     * Write iptc, exif and xmp metadata in jpg format.
     * Note:
     * - If there is no metadata then adds it anyway.
     * - If there is metadata then overwrite
     *
     * @param jpegImageFile          jpeg image file
     * @param originPhotoshopData    iptc metadata in origin jpeg images.
     * @param originalJpegMetadata   exif metadata of the origin jpeg image.
     * @param metaData               Description, Title, Keywords
     * @param isClearExif            True if should be clear, else false.
     * @param isClearIptc            True if should be clear, else false.
     * @param isClearXmp             True if should be clear, else false.
     * @throws IOException          if there were problems reading from the image file, or writing to the output file.
     * @throws ImageWriteException  if there are problems with the data to be written.
     * @throws ImageReadException   if there are problems reading the existing image metadata.
     */
    public static synchronized void writeMetaData(File jpegImageFile,
                                                  JpegPhotoshopMetadata originPhotoshopData,
                                                  JpegImageMetadata originalJpegMetadata,
                                                  MetaData metaData, boolean isClearExif, boolean isClearIptc, boolean isClearXmp)
            throws IOException, ImageWriteException, ImageReadException {

        // The temp file takes the text after the source's last dot as its suffix, e.g. "photo.JPG"
        // gives ".JPG". A name with no dot yields "." plus the whole name, since lastIndexOf
        // returns -1 and substring(0) is the full string.
        File tempLocation = File.createTempFile("pixel-" + System.nanoTime(), "." + jpegImageFile.getName()
                .substring(jpegImageFile.getName()
                        .lastIndexOf(".") + 1));

        try {
            if (isClearXmp) {
                clearXmp(tempLocation, jpegImageFile);
            }

            if (isClearExif) {
                clearExif(tempLocation, jpegImageFile);
            }

            // IPTC is always rewritten. isClearIptc only makes writeIptc ignore the original
            // records; it does not remove the segment.
            writeIptc(tempLocation, jpegImageFile, originPhotoshopData, metaData, isClearIptc);
            // After a clear, null is passed so that writeExif builds a fresh EXIF set holding only
            // the fields it writes. Otherwise it would rebuild EXIF from the caller's
            // originalJpegMetadata rather than from the file.
            writeExif(tempLocation, jpegImageFile, (isClearExif ? null : originalJpegMetadata), metaData);

            if (metaData.isChangedCreationDateTime()) {
                writeXmp(tempLocation, jpegImageFile, metaData);
            }
        } finally {
            // The temp file is removed even when a step throws, but the source may already hold
            // the edits of the steps that finished.
            if (tempLocation != null) {
                tempLocation.delete();
            }
        }
    }

    private static void writeIptc(File tmpFile, File srcFile,
                                  JpegPhotoshopMetadata originPhotoshopData,
                                  MetaData metaData, boolean isClearIptc) throws ImageWriteException, ImageReadException, IOException {
        try (FileOutputStream osIptc = new FileOutputStream(tmpFile)) {
            PhotoshopApp13Data detailsWithoutDeleted;

            // Existing records are merged only when origin data exists and no clear was asked for.
            // Otherwise the merge starts from an empty list, so IPTC ends up holding only the
            // user's fields. The rebuilt APP13 data is written into tmpFile and then copied over
            // srcFile.
            if (originPhotoshopData != null && !isClearIptc) {
                detailsWithoutDeleted = rewritePhotoshopData(originPhotoshopData.photoshopApp13Data, metaData);
            } else {
                detailsWithoutDeleted = rewritePhotoshopData(new PhotoshopApp13Data(new ArrayList<>(), new ArrayList<>()), metaData);
            }
            new JpegIptcRewriter().writeIPTC(srcFile, osIptc, detailsWithoutDeleted);
            Files.copy(tmpFile.toPath(), srcFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }


    /**
     * Starts from originalJpegMetadata, not from the current file's EXIF. It replaces the
     * description and, when the creation date changed, the three date tags, writes the set into
     * tmpFile and copies that back over srcFile.
     */
    private static void writeExif(File tmpFile, File srcFile, JpegImageMetadata originalJpegMetadata, MetaData metaData) throws ImageWriteException, IOException, ImageReadException {
        try (FileOutputStream fosExif = new FileOutputStream(tmpFile)) {
            TiffOutputSet exifOutputSet = null;

            if (originalJpegMetadata != null) {
                TiffImageMetadata exif = originalJpegMetadata.getExif();
                if (null != exif) {
                    exifOutputSet = exif.getOutputSet();
                }
            }

            // Whether EXIF was cleared, absent or null, an empty set is used here; the getOrCreate
            // calls below add the root and EXIF directories it needs.
            if (null == exifOutputSet) {
                exifOutputSet = new TiffOutputSet();
            }

            final TiffOutputDirectory rootDirectory = exifOutputSet.getOrCreateRootDirectory();
            final TiffOutputDirectory exifDirectory = exifOutputSet.getOrCreateExifDirectory();

            // Update new metadata in Exif if exist.
            rootDirectory.removeField(TiffTagConstants.TIFF_TAG_IMAGE_DESCRIPTION);
            // Each tag is removed before it is added so that the old value does not stay beside
            // the new one.
            rootDirectory.add(TiffTagConstants.TIFF_TAG_IMAGE_DESCRIPTION, metaData.getDescription());

            if (metaData.isChangedCreationDateTime()) {
                rootDirectory.removeField(TiffTagConstants.TIFF_TAG_DATE_TIME);
                // DateTime gets the modification time, while DateTimeOriginal and
                // DateTimeDigitized both get the new creation time.
                rootDirectory.add(TiffTagConstants.TIFF_TAG_DATE_TIME, metaData.getUpdateModificationDateTime());

                exifDirectory.removeField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
                exifDirectory.add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, metaData.getChangedCreationDateTime());

                exifDirectory.removeField(ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED);
                exifDirectory.add(ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED, metaData.getChangedCreationDateTime());
            }

            new ExifRewriter().updateExifMetadataLossless(srcFile, fosExif, exifOutputSet);
            Files.copy(tmpFile.toPath(), srcFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Reads the file's XMP packet and sets photoshop:DateCreated and xmp:CreateDate to the new
     * creation time, and xmp:MetadataDate and xmp:ModifyDate to the modification time. It writes
     * the serialized packet back through the temp file. A file with no XMP, or an empty packet, is
     * left unchanged, so no XMP is created.
     */
    private static void writeXmp(File tempLocation, File file, MetaData userDetails) throws ImageWriteException, ImageReadException, IOException {
        try (FileOutputStream fosXmp = new FileOutputStream(tempLocation)) {
            String xmpStr = Imaging.getXmpXml(file);

            if (xmpStr != null && !xmpStr.equals("")) {
                // Parse xmp metadata to XMPMetaImpl object for changing metadata of creating date
                XMPMetaImpl xmpMeta = (XMPMetaImpl) XMPMetaParser.parse(xmpStr, null);

                LocalDateTime localCreationDateTime = userDetails.getChangedCreationLocalDateTime();

                final String namespaceUri = XMPConst.NS_PHOTOSHOP;
                final String propertyName = "photoshop:DateCreated";
                XMPDateTime createDate = xmpMeta.getPropertyDate(namespaceUri, propertyName);

                // An existing DateCreated object is reused and only its date and time fields are
                // overwritten, so any time zone or fraction of a second it carried remains. A
                // missing one starts from a new XMPDateTimeImpl.
                if (null == createDate) {
                    createDate = new XMPDateTimeImpl();
                }

                convertLocalDateTimeToXMPDateTime(createDate, localCreationDateTime);
                xmpMeta.setPropertyDate(namespaceUri, propertyName, createDate);
                // The same object is stored under both creation properties, so the two always
                // carry equal values.
                xmpMeta.setPropertyDate(XMPConst.NS_XMP, "xmp:CreateDate", createDate);

                XMPDateTime modifyDateTime = new XMPDateTimeImpl();
                LocalDateTime localModificationDateTime = userDetails.getModificationLocalDateTime();
                convertLocalDateTimeToXMPDateTime(modifyDateTime, localModificationDateTime);
                xmpMeta.setPropertyDate(XMPConst.NS_XMP, "xmp:MetadataDate", modifyDateTime);
                xmpMeta.setPropertyDate(XMPConst.NS_XMP, "xmp:ModifyDate", modifyDateTime);

                // Update xmp metadata
                new JpegXmpRewriter().updateXmpXml(file, fosXmp, XMPSerializerHelper.serializeToString(xmpMeta, null));
                Files.copy(tempLocation.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (XMPException xmpException) {
            // XMP errors are logged at INFO and swallowed. The file keeps the IPTC and EXIF edits
            // already copied in, and writeMetaData completes normally. I/O and imaging errors
            // still propagate.
            PixelConfig.logger.log(Level.INFO, xmpException.getMessage(), xmpException);
            // can't update xmp metadata
        }
    }

    /**
     * This method is processing an existing metadata, adds changes to it and returns the result
     */
    private static PhotoshopApp13Data rewritePhotoshopData(PhotoshopApp13Data photoshopApp13Data, MetaData metaData) {
        final List<IptcRecord> records = new ArrayList<>();

        // Output order is kept originals first, then the new date and time, ObjectName, Headline,
        // Caption/Abstract and one Keywords record per keyword. E.g. keywords ["sea", "sun"] with
        // a changed date yield the kept records, DateCreated, TimeCreated, ObjectName, Headline,
        // Caption/Abstract, Keywords "sea", Keywords "sun".
        final Iterator<IptcRecord> originRecordIterator = photoshopApp13Data.getRecords().listIterator();

        while (originRecordIterator.hasNext()) {
            final IptcRecord originRecord = originRecordIterator.next();
            //  creation date
            if (originRecord.getIptcTypeName().equals(PixelIptcRecord.DateCreated.getKey()) || originRecord.getIptcTypeName().equals(PixelIptcRecord.TimeCreated.getKey())) {
                // Old date and time records survive only when no new date replaces them. Otherwise
                // they are dropped so the data holds just one of each.
                if (!metaData.isChangedCreationDateTime()) {
                    records.add(originRecord);
                }
                continue;
            }

            // Keep only records that are not rewritten below
            IptcTypes knownRecord = PixelIptcRecord.forIptcTypes(originRecord.getIptcTypeName());
            // A null from forIptcTypes marks a record this method does not rebuild, so it is
            // carried over unchanged. Any record that maps to a type is dropped here.
            if (knownRecord == null) {
                records.add(originRecord);
            }
        }

        if (metaData.isChangedCreationDateTime()) {
            records.add(new IptcRecord(IptcTypes.DATE_CREATED, metaData.getChangedDate()));
            records.add(new IptcRecord(IptcTypes.TIME_CREATED, metaData.getChangedTimeWithLocal()));
        }

        // The title is written to both ObjectName and Headline.
        records.add(new IptcRecord(IptcTypes.OBJECT_NAME, metaData.getTitle()));
        records.add(new IptcRecord(IptcTypes.HEADLINE, metaData.getTitle()));
        records.add(new IptcRecord(IptcTypes.CAPTION_ABSTRACT, metaData.getDescription()));

        final List<IptcRecord> keywordRecords = metaData.getKeywords()
                .stream()
                .map(k -> new IptcRecord(IptcTypes.KEYWORDS, k))
                .collect(Collectors.toList());

        records.addAll(keywordRecords);

        // The result holds only IPTC records, with an empty list of other blocks.
        return new PhotoshopApp13Data(records, new ArrayList<>());
    }

    /**
     * The clear helpers share one pattern: the rewriter copies the file into the temp file without
     * the chosen segment, and the temp file then replaces the original.
     */
    private static void clearExif(File tempLocation, File file) throws ImageWriteException, ImageReadException, IOException {
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(tempLocation))) {
            new ExifRewriter().removeExifMetadata(file, os);
            Files.copy(tempLocation.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void clearIptc(File tempLocation, File file) throws ImageWriteException, ImageReadException, IOException {
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(tempLocation))) {
            new JpegIptcRewriter().removeIPTC(file, os);
            Files.copy(tempLocation.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void clearXmp(File tempLocation, File file) throws ImageWriteException, ImageReadException, IOException {
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(tempLocation))) {
            new JpegXmpRewriter().removeXmpXml(file, os);
            Files.copy(tempLocation.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Only one kind is removed per call, with EXIF first, then IPTC, then XMP. E.g. exif and xmp
     * both true removes only EXIF.
     */
    @Deprecated
    public static void removeExifMetadata(File tempLocation, File jpegImageFile, boolean exif,
                                          boolean xmp, boolean iptc) throws IOException, ImageReadException, ImageWriteException {
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(tempLocation))) {
            if (exif) {
                new ExifRewriter().removeExifMetadata(jpegImageFile, os);
            } else if (iptc) {
                new JpegIptcRewriter().removeIPTC(jpegImageFile, os);
            } else if (xmp) {
                new JpegXmpRewriter().removeXmpXml(jpegImageFile, os);
            }

            Files.copy(tempLocation.toPath(), jpegImageFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Copies the fields from year through second only; any nanoseconds and time zone on the target
     * stay as they were.
     */
    private static void convertLocalDateTimeToXMPDateTime(XMPDateTime xmpDateTime, final LocalDateTime localDateTime) {
        xmpDateTime.setYear(localDateTime.getYear());
        xmpDateTime.setMonth(localDateTime.getMonthValue());
        xmpDateTime.setDay(localDateTime.getDayOfMonth());
        xmpDateTime.setHour(localDateTime.getHour());
        xmpDateTime.setMinute(localDateTime.getMinute());
        xmpDateTime.setSecond(localDateTime.getSecond());
    }

}
