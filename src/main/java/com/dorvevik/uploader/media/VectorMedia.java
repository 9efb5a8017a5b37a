/*
 * Vector media kind that, on construction, reads the EPS file's size through EPSImageReader into
 * the inherited width and height. No preview is loaded, so image() returns null.
 */
package com.dorvevik.uploader.media;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.esp.EPSImageReader;
import com.dorvevik.uploader.esp.EPSImageReaderSPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

public class VectorMedia extends AbstractMedia {

	public VectorMedia(File file) {
		super(file);
		
		// The EPS header and metadata are read; the %%BoundingBox gives width and height.
		EPSImageReaderSPI spi = new EPSImageReaderSPI();
		EPSImageReader eps = new EPSImageReader(spi);
		// try-with-resources closes both streams; on IOException the failure is only logged, and
		// width and height keep their default of 0.
		try (InputStream in = new FileInputStream(file);
			ImageInputStream iis = ImageIO.createImageInputStream(in)) {
			eps.setInput(iis);
			eps.readHeader();
			eps.readMetadata(); 
			// Uses image index 0, the only image the reader is asked about.
			setW(eps.getWidth(0));
			setH(eps.getHeight(0));
		
		} catch (IOException e) {
			PixelConfig.logger.log(Level.INFO, e.getMessage(),e);
		}
	}
	
	private void extractMetaData()  {		


	}

	@Override
	public MediaType getMediaType() {
		return MediaType.VECTOR;
	}

	@Override
	public void save(boolean isClear) {		

	}

}
