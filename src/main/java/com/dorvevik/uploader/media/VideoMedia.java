/*
 * Wraps a video file as media: image() reads container metadata through getMetaData(), then
 * decodes the first frame with FFmpeg into a small JavaFX thumbnail cached in the inherited image
 * field. getMetaData() first learns the detected file type, then walks the QuickTime or MP4
 * directories to fill title, description and keywords from an embedded XMP packet and to record
 * frame rate, codecs, size and resolution class. The getters, is4K, isHD and aspectRatio only read
 * those fields, so they return defaults until image() or getMetaData() has run.
 */
package com.dorvevik.uploader.media;

import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.impl.XMPMetaImpl;
import com.adobe.internal.xmp.impl.XMPMetaParser;
import com.adobe.internal.xmp.options.ParseOptions;
import com.adobe.internal.xmp.properties.XMPProperty;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.file.FileTypeDirectory;
import com.drew.metadata.mov.QuickTimeDirectory;
import com.drew.metadata.mp4.Mp4Directory;
import com.drew.metadata.xmp.XmpDirectory;
import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.exception.Exceptions;
import com.dorvevik.uploader.meta.VideoResolution;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.logging.Level;

import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;

public class VideoMedia extends AbstractMedia {

    private final static String Exif = "0537cdab-9d0c-4431-a72a-fa561f2a113e";
    private final static String Photoshop = "2c4c0100-8504-40b9-a03e-562148d6dfeb";
    private final static String IPTC = "33c7a4d2-b81d-4723-a0ba-f1a3e097ad38";
    /**
     * Compared with the UUID tag of MP4 UUID boxes; only a box whose UUID equals this text has its
     * user data parsed as XMP.
     */
    private final static String XMP = "be7acfcb-97a9-42e8-9c71-999491e3afac";

    /**
     * This and the fields below are filled only by getMetaData(); for other file types or missing
     * directories they keep Java defaults (0, 0.0, null, false).
     */
    private int width;
    private int height;
    private double fps;
    private String codec;
    private String compression;
    private String creationTime;
    private String resolution;
    private String audioCodec;
    private boolean hasAudio;
    private String fileType;
    /**
     * Derived from resolution by newResolution: UNDEFINED when the size string is not one it maps,
     * or until a video directory has been read.
     */
    private VideoResolution videoResolution = VideoResolution.UNDEFINED;

    public VideoMedia(File file) {
        super(file);
    }

    @Override
    public Image image() {
        // A decoded thumbnail is reused; after a failure image stays null, so the next call tries
        // the whole decode again.
        if (Objects.nonNull(image)) return image;
        else {
            ByteArrayOutputStream baos = null;
            InputStream imageStream = null;
            FFmpegFrameGrabber frameGrabber = null;
            try {
                // Metadata is read before decoding, so a thumbnail request is what populates the
                // fields; an exception here skips the decode and lands in the catch below.
                getMetaData();
                // Sets the native FFmpeg log level, a process-wide setting that also applies to
                // any other grabber.
                avutil.av_log_set_level(avutil.AV_LOG_QUIET);
                frameGrabber = new FFmpegFrameGrabber(file());
                frameGrabber.start();
                // Only the first frame the grabber returns is used for the thumbnail.
                BufferedImage bufferedImage = new Java2DFrameConverter().getBufferedImage(frameGrabber.grabFrame(false, true, true, false));
                baos = new ByteArrayOutputStream();
                // The frame is encoded to JPEG in memory so it can be fed to the stream
                // constructor of the JavaFX Image below.
                ImageIO.write(bufferedImage, "jpg", baos);
                frameGrabber.stop();
                imageStream = new ByteArrayInputStream(baos.toByteArray());
                // Fits the frame inside 180x180 keeping its aspect ratio, with smooth filtering;
                // e.g. a 1920x1080 frame becomes about 180x101.
                image = new Image(imageStream, Media.IMAGE_SIZE, Media.IMAGE_SIZE, true, true);
            } catch (Exception e) {
                // Any failure, from metadata parsing to decoding, is logged and shown to the user,
                // and the method then returns null.
                PixelConfig.logger.log(Level.INFO, e.getMessage(), e);
                Exceptions.showSystemMessage(e, "Video Media error.");
            } finally {
                // Closing byte-array streams releases no resources; releasing the grabber frees
                // the decoder and the file when grabbing or encoding the frame failed.
                try {
                    if (Objects.nonNull(frameGrabber)) {
                        frameGrabber.release();
                    }
                    if (Objects.nonNull(baos)) {
                        baos.close();
                    }
                    if (Objects.nonNull(imageStream)) {
                        imageStream.close();
                    }
                } catch (IOException e) {
                    PixelConfig.logger.log(Level.INFO, e.getMessage(), e);
                }
            }
            return image;
        }
    }

    /**
     * Reads the file with metadata-extractor and copies values into this object; it throws on
     * unreadable files and changes nothing for file types other than MOV and MP4.
     */
    public void getMetaData() throws Exception {
        final Metadata metadata = ImageMetadataReader.readMetadata(file().getAbsoluteFile());
        // The file type must be known before any directory is read, so it is found in a separate
        // first pass; if several FileTypeDirectory entries exist, the last one wins.
        for (final Directory d : metadata.getDirectories()) {
            if (d instanceof FileTypeDirectory)
                fileType = d.getString(FileTypeDirectory.TAG_DETECTED_FILE_TYPE_NAME);
        }

        for (final Directory d : metadata.getDirectories()) {
            // Only the MOV and MP4 branches read anything; the type name is compared without
            // regard to case.
            if ("MOV".equalsIgnoreCase(fileType)) {
                if (d instanceof QuickTimeDirectory) {
                    QuickTimeDirectory quickTimeDirectory = (QuickTimeDirectory) d;
                    if (quickTimeDirectory.getName().equals("QuickTime")) {
                        // XMP packet, which metadata-extractor parses into an XMP directory
                        String xmp = metadata.containsDirectoryOfType(XmpDirectory.class) ? XMPMetaFactory.serializeToString(metadata.getFirstDirectoryOfType(XmpDirectory.class).getXMPMeta(), null) : null;
                        if (Objects.nonNull(xmp)) {
                            // Parses the packet without normalization; a malformed packet throws
                            // out of getMetaData and into the catch in image().
                            XMPMeta xmpMeta = XMPMetaFactory.parseFromString(xmp, new ParseOptions().setOmitNormalization(true));
                            // Title comes from photoshop:Headline and description from the first
                            // dc:description item; each falls back to an empty string when absent.
                            XMPProperty xmpTitle = xmpMeta.getProperty("http://ns.adobe.com/photoshop/1.0/", "Headline");
                            XMPProperty xmpDescription = xmpMeta.getArrayItem("http://purl.org/dc/elements/1.1/", "description", 1);
                            setTitle(xmpTitle != null ? xmpTitle.getValue() : "");
                            setDescription(xmpDescription != null ? xmpDescription.getValue() : "");
                            // XMP array items are numbered from 1; the loop adds dc:subject items
                            // 1, 2, 3 until getArrayItem returns null, e.g. three subjects give
                            // three addKeyword calls and stop at index 4.
                            int k = 1;
                            XMPProperty keyword;
                            while (true) {
                                keyword = xmpMeta.getArrayItem("http://purl.org/dc/elements/1.1/", "subject", k++);
                                if (keyword == null) {
                                    break;
                                }
                                addKeyword(keyword.getValue());
                            }
                        }
                    } else if (quickTimeDirectory.getName().equals("QuickTime Video")) {
                        // Values are read by the numeric tag ids of the QuickTime Video directory;
                        // getInt and getFloat throw if their tag is missing.
                        fps = quickTimeDirectory.getFloat(14);
                        codec = quickTimeDirectory.getString(8);
                        compression = quickTimeDirectory.getString(10);
                        // String.valueOf turns a missing date into the text "null", not a null
                        // reference.
                        creationTime = String.valueOf(quickTimeDirectory.getDate(20481));
                        width = quickTimeDirectory.getInt(4);
                        height = quickTimeDirectory.getInt(5);
                        // For example width 1920 and height 1080 give "1920x1080", which
                        // newResolution maps to HD1920_1080.
                        resolution = width + "x" + height;
                        videoResolution = VideoResolution.newResolution(resolution);
                    } else if (quickTimeDirectory.getName().equals("QuickTime Sound")) {
                        audioCodec = d.getString(769);
                        // Any QuickTime Sound directory marks the video as having audio, whether
                        // or not a codec string was found.
                        hasAudio = true;
                    }
                }
            } else if ("MP4".equalsIgnoreCase(fileType)) {
                if (d instanceof Mp4Directory) {
                    Mp4Directory mp4Directory = (Mp4Directory) d;
                    if (mp4Directory.getName().equals("UUID")) {
                        // metadata-extractor parses a box whose UUID is XMP into an XMP directory
                        // with this box's directory as parent; other boxes are ignored. An empty
                        // packet leaves title, description and keywords as they were.
                        XmpDirectory xmpDirectory = metadata.getFirstDirectoryOfType(XmpDirectory.class);
                        if (xmpDirectory != null && xmpDirectory.getParent() == mp4Directory) {
                            String xmp = XMPMetaFactory.serializeToString(xmpDirectory.getXMPMeta(), null);
                            if (xmp.length() > 0) {
                                // Same extraction as the MOV branch, but through the parser
                                // implementation class, whose result is cast to XMPMetaImpl.
                                XMPMetaImpl xmpMeta = (XMPMetaImpl) XMPMetaParser.parse(xmp, new ParseOptions().setOmitNormalization(true));
                                XMPProperty xmpTitle = xmpMeta.getProperty("http://ns.adobe.com/photoshop/1.0/", "Headline");
                                XMPProperty xmpDescription = xmpMeta.getArrayItem("http://purl.org/dc/elements/1.1/", "description", 1);
                                setTitle(xmpTitle != null ? xmpTitle.getValue() : "");
                                setDescription(xmpDescription != null ? xmpDescription.getValue() : "");
                                int k = 1;
                                XMPProperty keyword;
                                while (true) {
                                    keyword = xmpMeta.getArrayItem("http://purl.org/dc/elements/1.1/", "subject", k++);
                                    if (Objects.isNull(keyword))
                                        break;
                                    addKeyword(keyword.getValue());
                                }
                            }
                        }
                    }
                    else if (mp4Directory.getName().equals("MP4 Video")) {
                        // MP4 Video values also come from numeric tag ids, and the same width x
                        // height string is built for the resolution class.
                        fps = mp4Directory.getFloat(214);
                        codec = mp4Directory.getString(208);
                        compression = mp4Directory.getString(210);
                        creationTime = String.valueOf(mp4Directory.getDate(101));
                        width = mp4Directory.getInt(204);
                        height = mp4Directory.getInt(205);
                        resolution = width + "x" + height;
                        videoResolution = VideoResolution.newResolution(resolution);
                    } else if (mp4Directory.getName().equals("MP4 Sound")) {
                        audioCodec = d.getString(301);
                        hasAudio = true;
                    }
                }
            }
        }
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.VIDEO;
    }

    @Override
    public void save(boolean isClear) {

    }

    public double getFps() {
        return fps;
    }

    public String getCodec() {
        return codec;
    }

    public String getCompression() {
        return compression;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    /**
     * Relies on getMetaData having set videoResolution from a video directory; UNDEFINED gives
     * false.
     */
    public boolean is4K(){
        return videoResolution.isUltraHd();
    }

    public boolean isHD(){
        return videoResolution.isHd();
    }


    /**
     * Checks the resolution string against every enum key, so this is also true for the SD sizes,
     * for which is4K and isHD are both false.
     */
    public boolean isVideoResolutionExist(){
        return VideoResolution.isExist(resolution);
    }

    public String getResolution() {
        return resolution;
    }

    /**
     * Divides as doubles, e.g. 1920/1080 gives about 1.778; a zero height gives Infinity or NaN
     * instead of throwing.
     */
    public double aspectRatio() {
        return (double) width / height;
    }
}
