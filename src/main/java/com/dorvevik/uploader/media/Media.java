/*
 * Contract shared by the media kinds, covering file access, the preview image, metadata export,
 * saving and the type flags.
 */
package com.dorvevik.uploader.media;

import com.dorvevik.uploader.meta.MetaData;

import java.io.IOException;

import javafx.scene.image.Image;

public interface Media {
	
	/**
	 * Capacity passed to KeywordSet and the upper bound checked by isLimitedKeywords.
	 */
	public static final int LIMIT_KEYWORDS = 50;
	/**
	 * Preview bounding box in pixels.
	 */
	public static final int IMAGE_SIZE = 180;
	
	public Image image();

	public String getFileName();
	public String getFilePath();
	public String getFileCanonicalPath() throws IOException;
	public long getFileLength();
	
//	Files update methods :

	public void save(boolean isClear);
	
	
//	Files synchronise methods :

	public MetaData export();
	
	public MediaType getMediaType();

	public boolean isEditorial();

	public boolean isAnimation();

}
