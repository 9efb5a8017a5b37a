/*
 * Registers an Image I/O service provider for EPS input, matched by the "eps" name and suffix and
 * the application/eps MIME type. The constructor passes the static descriptor fields straight to
 * ImageReaderSpi, declaring ImageInputStream as the input type and no standard metadata formats.
 * Image I/O calls canDecodeInput to probe a stream for the "%!PS" marker and, on a match,
 * createReaderInstance to get an EPSImageReader bound to this provider.
 */
package com.dorvevik.uploader.esp;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public class EPSImageReaderSPI extends ImageReaderSpi {

    static final String vendorName = "DorveVik";
    static final String version = "0.1";
    static final String readerClassName = "com.pixelstocks.uploader.esp.EPSImageReader";
    static final String[] names = {"eps"};
    static final String[] suffixes = {"eps"};
    static final String[] MIMETypes = {"application/eps"};
    static final String[] writerSpiNames = {"com.spectotechnologies.imageio.plugins.eps.EPSImageWriterSPI"};
    static final boolean supportsStandardStreamMetadataFormat = false;
    static final String nativeStreamMetadataFormatName = null;
    static final String nativeStreamMetadataFormatClassName = null;
    static final String[] extraStreamMetadataFormatNames = null;
    static final String[] extraStreamMetadataFormatClassNames = null;
    static final boolean supportsStandardImageMetadataFormat = false;
    static final String nativeImageMetadataFormatName = "com.spectotechnologies.imageio.plugins.eps.EPSMetaData_1.0";
    static final String nativeImageMetadataFormatClassName = "com.pixelstocks.uploader.esp.EPSMetaData";
    static final String[] extraImageMetadataFormatNames = null;
    static final String[] extraImageMetadataFormatClassNames = null;

    public EPSImageReaderSPI() {
        // STANDARD_INPUT_TYPE comes from ImageReaderSpi and holds ImageInputStream.class, which
        // matches the instanceof check in canDecodeInput.
        super(vendorName, version, names, suffixes, MIMETypes,
                readerClassName,
                STANDARD_INPUT_TYPE, writerSpiNames,
                supportsStandardStreamMetadataFormat,
                nativeStreamMetadataFormatName,
                nativeStreamMetadataFormatClassName,
                extraStreamMetadataFormatNames,
                extraStreamMetadataFormatClassNames,
                supportsStandardImageMetadataFormat,
                nativeImageMetadataFormatName,
                nativeImageMetadataFormatClassName,
                extraImageMetadataFormatNames,
                extraImageMetadataFormatClassNames);
    }

    public String getDescription(Locale locale) { return "EPS image reader";}

    /**
     * Check signature to recognize input source is indeed EPS
     * Right now just checks signature "%!PS".
     * @param p_oInput Object source to recognize
     * @return boolean true or not
     */
    public boolean canDecodeInput(Object p_oInput) throws IOException{
        byte []aStart = new byte[4];
        String sSignature;


        if(!(p_oInput instanceof ImageInputStream))
            return false;

        ImageInputStream oDataStream = (ImageInputStream) p_oInput;

        try{
            // The mark is set before any byte is read, so each later reset rewinds to the caller's
            // position.
            oDataStream.mark();
            oDataStream.read(aStart);
            // Slides a four-byte window one byte at a time until it reads "%!PS", so the marker is
            // found anywhere in the stream, not only at its start; for bytes "ab%!PS" the window
            // moves twice. If the marker never appears, readByte reaches end of stream and throws
            // EOFException, an IOException, which ends the search.
            while( (aStart[0] != (byte)'%' )||(aStart[1] != (byte)'!')||(aStart[2] != (byte)'P')||(aStart[3] != (byte)'S') ){
                aStart[0] = aStart[1];
                aStart[1] = aStart[2];
                aStart[2] = aStart[3];
                aStart[3] = oDataStream.readByte();
            }
            sSignature = new String(aStart);
            oDataStream.reset();
        }
        catch (IOException e){
            // leave the stream where it was for the other readers
            try {
                oDataStream.reset();
            } catch (IOException ignored) {
            }
            // Any read error or end of stream counts as not EPS.
            return false;
        }
        return sSignature.compareTo("%!PS") == 0;
    }

    /**
     * Creates an <code>ImageReader</code> instance corresponding to this
     * service provider object.
     *
     * @param extension an optional extension object, which may be <code>null</code>.
     */
    public ImageReader createReaderInstance(Object extension) {
        // Each call returns a new reader tied to this provider; the extension argument is not
        // used.
        return new EPSImageReader(this);
    }
}
