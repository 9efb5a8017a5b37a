/*
 * ImageIO reader for EPS files that reads only the DSC header comments: %%BoundingBox gives the
 * width and height in points, %%Title and %%CreationDate the metadata. The PostScript itself is
 * not rendered.
 */
package com.dorvevik.uploader.esp;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

public class EPSImageReader extends ImageReader {

    private int width;
    private int height;
    private String title;
    private String creationDate;

    public EPSImageReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
    }

    /**
     * Reads the width and height from %%BoundingBox. A box given as "(atend)" is not followed to
     * the trailer, so width and height stay zero.
     */
    public void readHeader() throws IOException {
        String box = readComments().get("%%BoundingBox");
        if (box != null) {
            String[] values = box.split("\\s+");
            if (values.length == 4) {
                width = (int) Math.round(Double.parseDouble(values[2]) - Double.parseDouble(values[0]));
                height = (int) Math.round(Double.parseDouble(values[3]) - Double.parseDouble(values[1]));
            }
        }
    }

    /**
     * Reads %%Title and %%CreationDate, which getImageMetadata then answers with.
     */
    public void readMetadata() throws IOException {
        Map<String, String> comments = readComments();
        title = comments.get("%%Title");
        creationDate = comments.get("%%CreationDate");
    }

    /**
     * Reads the header comments from the start of the input: lines before the one holding "%!PS"
     * are skipped (a DOS EPS begins with a binary header), and the header ends at %%EndComments or
     * at the first line that is not a comment. Each "%%Key: value" line is kept under its key.
     */
    private Map<String, String> readComments() throws IOException {
        Map<String, String> comments = new HashMap<>();
        ImageInputStream stream = (ImageInputStream) input;
        stream.seek(0);

        boolean isHeader = false;
        String line;
        while ((line = stream.readLine()) != null) {
            if (!isHeader) {
                isHeader = line.contains("%!PS");
                continue;
            }
            if (!line.startsWith("%") || line.startsWith("%%EndComments"))
                break;

            int i = line.indexOf(':');
            if (line.startsWith("%%") && i != -1)
                comments.putIfAbsent(line.substring(0, i), line.substring(i + 1).trim());
        }
        return comments;
    }

    @Override
    public int getNumImages(boolean allowSearch) {
        return 1;
    }

    @Override
    public int getWidth(int imageIndex) {
        return width;
    }

    @Override
    public int getHeight(int imageIndex) {
        return height;
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) {
        return Collections.singletonList(
                ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_ARGB)).iterator();
    }

    @Override
    public IIOMetadata getStreamMetadata() {
        return null;
    }

    /**
     * Read-only metadata in the provider's native format: one node with the title, creation date,
     * width and height as attributes.
     */
    @Override
    public IIOMetadata getImageMetadata(int imageIndex) {
        String formatName = originatingProvider.getNativeImageMetadataFormatName();
        return new IIOMetadata(false, formatName, null, null, null) {

            @Override
            public boolean isReadOnly() {
                return true;
            }

            @Override
            public Node getAsTree(String name) {
                if (!formatName.equals(name))
                    throw new IllegalArgumentException(name);
                IIOMetadataNode root = new IIOMetadataNode(formatName);
                if (title != null)
                    root.setAttribute("title", title);
                if (creationDate != null)
                    root.setAttribute("creationDate", creationDate);
                root.setAttribute("width", String.valueOf(width));
                root.setAttribute("height", String.valueOf(height));
                return root;
            }

            @Override
            public void mergeTree(String name, Node root) {
                throw new IllegalStateException("EPS metadata is read-only");
            }

            @Override
            public void reset() {
                throw new IllegalStateException("EPS metadata is read-only");
            }
        };
    }

    /**
     * The PostScript is not rendered: the image is a blank, transparent one of the bounding box
     * size.
     */
    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) {
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

}
