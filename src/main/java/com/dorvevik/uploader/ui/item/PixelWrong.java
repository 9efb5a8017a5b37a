package com.dorvevik.uploader.ui.item;

import com.dorvevik.uploader.media.WrongMedia;

import javafx.scene.layout.AnchorPane;

/**
 * Pixel object that represents an unrecognized media.
 * Extends PixelItem class and override all related methods.
 * 
 */
public class PixelWrong extends PixelItem {

	/**
	 * This tile has no behaviour of its own; every override below is left empty.
	 */
	public PixelWrong(WrongMedia media, AnchorPane rootPane) {
		super(media, rootPane);
	}

	/**
	 * Since super.initialize() is never called here, none of the shared components are set up for
	 * this tile.
	 */
	@Override
	protected void initialize() {
		// Nothing yet.
	}

	@Override
	protected void setThumbnail() {
		// Nothing yet.
	}

	@Override
	protected void setDisableKeywordActions(boolean isDisable) {
		// Nothing yet.
	}

	@Override
	public void save() {
		// Nothing yet.
	}

	@Override
	public void remove() {
		// Nothing yet.
	}

}
