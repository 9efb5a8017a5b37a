/*
 * Reads the EXIF and IPTC fields of a JPEG into the inherited metadata and loads a scaled preview.
 * The constructor extracts metadata first and then builds the preview, and a read failure during
 * extraction skips the preview, leaving image() null. save stamps a modification time and writes
 * the metadata back through IptcUtils, reusing the Commons Imaging blocks kept from extraction.
 * Errors are logged at INFO and shown to the user rather than rethrown.
 */
package com.dorvevik.uploader.media;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.exception.Exceptions;
import com.dorvevik.uploader.ui.statics.PixelTimes;
import com.dorvevik.uploader.util.IptcUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.logging.Level;

import javafx.scene.image.Image;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.GenericImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegPhotoshopMetadata;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;

public class ImageMedia extends AbstractMedia {

	private static final String EXIF_TAG_DATETIMEORIGINAL = "DateTimeOriginal";
	private static final String EXIF_TAG_IMAGEWIDTH = "ExifImageWidth";
	private static final String EXIF_TAG_IMAGELENGTH = "ExifImageLength";
	private static final String EXIF_TAG_ORIENTATION = "Orientation";
	private static final String IPTC_TAG_OBJECTNAME = "Object Name";
	private static final String IPTC_TAG_CAPTION = "Caption/Abstract";
	private static final String IPTC_TAG_KEYWORDS = "Keywords";
	/**
	 * Kept after extraction because save passes them back to IptcUtils.writeMetaData; they stay
	 * null when the file had no such metadata.
	 */
	private JpegImageMetadata imageMetadata;
	private JpegPhotoshopMetadata photoshopMetadata;
	private TiffImageMetadata exifData;
	/**
	 * Stays 0 unless an EXIF Orientation tag is found.
	 */
	private short orientationPicture = 0;

	public ImageMedia(File file) {
		super(file);
		
		try {
			extractMetaData();
			// The preview fits within IMAGE_SIZE by IMAGE_SIZE (180 by 180) pixels, keeping the
			// aspect ratio and using smooth scaling.
			image = new Image(file().toURI().toURL().toExternalForm(), Media.IMAGE_SIZE, Media.IMAGE_SIZE, true, true);
		
		} catch (ImageReadException | MalformedURLException e) {
			PixelConfig.logger.log(Level.INFO, e.getMessage(),e);
			Exceptions.showSystemMessage(e, "Image Media init error.");
		}
	}

	@Override
	public MediaType getMediaType() {
		return MediaType.IMAGE;
	}

	public void save(boolean isClear) {
		// Stamped before writing so the exported record carries the new modification time.
		setUpdateModificationDateTime(LocalDateTime.now().format(PixelTimes.dateTimeFormatter));
		try {

			// Each clear flag needs both isClear and the matching config switch, so with isClear
			// false nothing is cleared, whatever the config says.
			IptcUtils.writeMetaData(file(), photoshopMetadata, imageMetadata, export(),
					isClear && PixelConfig.getInstance().isClearExif().get(),
					isClear && PixelConfig.getInstance().isClearIptc().get(),
					isClear && PixelConfig.getInstance().isClearXmp().get());

		} catch (IOException | ImageWriteException | ImageReadException e) {
			PixelConfig.logger.log(Level.INFO, e.getMessage(),e);
			Exceptions.showSystemMessage(e, "Image Media save error.");
		}

	}

	private void extractMetaData() throws ImageReadException {

		try {

			// The cast assumes JPEG metadata; a null result skips all extraction.
			imageMetadata = (JpegImageMetadata) Imaging.getMetadata(file());
			if (imageMetadata != null) {

				exifData = imageMetadata.getExif();
				if (exifData != null) {
					for (TiffField item : exifData.getAllFields()) {
						if (item.getTagName().equals(EXIF_TAG_DATETIMEORIGINAL)) {
							setCreationDateTime(item.getStringValue());
						} else if (item.getTagName().equals(EXIF_TAG_IMAGEWIDTH)) {
							// EXIF stores dimensions as SHORT or LONG, so the value arrives as a
							// Short or an Integer, and a Short is widened.
							if (item.getValue() instanceof Short) {
								setW(((Short) item.getValue()).intValue());
							} else {
								setW((Integer) item.getValue());
							}
						} else if (item.getTagName().equals(EXIF_TAG_IMAGELENGTH)) {
							if (item.getValue() instanceof Short) {
								setH(((Short) item.getValue()).intValue());
							} else {
								setH((Integer) item.getValue());
							}
						} else if (item.getTagName().equals(EXIF_TAG_ORIENTATION)) {
							// Unboxing cast that expects the tag value to be a Short.
							orientationPicture = (short) item.getValue();
						}
					}
				}

				photoshopMetadata = imageMetadata.getPhotoshop();
				if (photoshopMetadata != null) {
					List<GenericImageMetadata.GenericImageMetadataItem> items = (List<GenericImageMetadata.GenericImageMetadataItem>) photoshopMetadata.getItems();
					for (GenericImageMetadata.GenericImageMetadataItem item : items) {

						// A later Object Name or Caption record overwrites an earlier one.
						if (item.getKeyword().equals(IPTC_TAG_OBJECTNAME)) {
							setTitle(item.getText());
						} else if (item.getKeyword().equals(IPTC_TAG_CAPTION)) {
							setDescription(item.getText());
						} else if (item.getKeyword().equals(IPTC_TAG_KEYWORDS)) {
							
							// IPTC holds one keyword per record, so each record adds one entry to
							// the keyword set.
							addKeyword(item.getText());
						}
					}
				}
			}
		} catch (IOException e) {
			// IOException is handled here, while ImageReadException propagates to the constructor.
			PixelConfig.logger.log(Level.INFO, e.getMessage(),e);
			Exceptions.showSystemMessage(e, "Error extract metadata.");
		}

	}

	public short getOrientationPicture() {
		return orientationPicture;
	}

	public boolean isOriented() {
		// In EXIF, orientations 6 and 8 mean a quarter-turn rotation, so the displayed width and
		// height are swapped relative to the stored ones.
		if (orientationPicture == 6 || orientationPicture == 8) {
			return true;
		} else {
			return false;
		}
	}

}
