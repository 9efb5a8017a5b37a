/*
 * Builds the UI item for a file from its media type. Image, vector and video types wrap the file
 * in their matching media object and attach it to the given pane; audio and CSV items are built
 * without either.
 */
package com.dorvevik.uploader.ui.item;

import com.dorvevik.uploader.media.ImageMedia;
import com.dorvevik.uploader.media.MediaType;
import com.dorvevik.uploader.media.VectorMedia;
import com.dorvevik.uploader.media.VideoMedia;

import java.io.File;
import java.util.Objects;

import javafx.scene.layout.AnchorPane;

public final class CreateItem {
	
	/**
	 * Create a pixel item.
	 *
	 * @param file PixelItem file.
	 * @param rootPane Parent.
	 * @param type PixelItem type.
	 * @return {@link Pixel} pixelItem.
	 */
	public static <P extends Pixel> P createItem(File file, AnchorPane rootPane, MediaType type) {
		// A null argument yields null rather than an exception, so callers must check the result.
		if(Objects.isNull(file) || Objects.isNull(rootPane) || Objects.isNull(type))
			return null;
		
		switch (type) {
		case IMAGE:
			// The cast to the caller's P is unchecked, so a mismatched target type only fails at
			// the caller's assignment.
			return (P) new PixelImage(new ImageMedia(file), rootPane);
		case VECTOR:
			return (P) new PixelVector(new VectorMedia(file), rootPane);
		case VIDEO:
			return (P) new PixelVideo(new VideoMedia(file), rootPane);
		case AUDIO:
			return (P) new PixelAudio();	
		case CSV:
			return (P) new PixelCsv();
		default:
			return null;
		}
	}
	
	public static MediaType getFileType(File file) {
		return null;
	}
}
