/*
 * Maps file extension strings to media types; mov and mp4 both map to video.
 */
package com.dorvevik.uploader.ui.item;

import com.dorvevik.uploader.media.MediaType;

/**
 * Enum PixelExtension file extension.
 *
 */
public enum PixelExtension {
	
	EXT_JPG(MediaType.IMAGE, "jpg"),
	EXT_EPS(MediaType.VECTOR, "eps"),
	EXT_MOV(MediaType.VIDEO, "mov"),
	EXT_MP4(MediaType.VIDEO, "mp4"),
	EXT_MP3(MediaType.AUDIO, "mp3");
	
	private String ext;
	private MediaType type;
	
	private PixelExtension(MediaType type, String ext) {
		this.ext = ext;
		this.type = type;
	}
	
	public String getExtension() {
		return this.ext;
	}
	
	/**
	 * Linear scan with an exact, case-sensitive match: "mp4" gives VIDEO, while "MP4" or ".mp4"
	 * give null.
	 */
	public static MediaType forPixelType(String ext) {
		for (PixelExtension extension : PixelExtension.values()) {
			if (extension.getExtension().equals(ext)) {
				return extension.type;
			}
	    }
	    return null;
	}
}
