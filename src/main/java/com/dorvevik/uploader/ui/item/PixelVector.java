package com.dorvevik.uploader.ui.item;

import com.dorvevik.uploader.media.VectorMedia;
import com.dorvevik.uploader.ui.pane.ToolTipImagePane;

import javafx.scene.layout.AnchorPane;

/**
 * Vector item that only stores its media; thumbnail, keyword actions, save and remove do nothing.
 */
public class PixelVector extends PixelItem {
	private ToolTipImagePane toolTipImage;
	private VectorMedia media;

	public PixelVector(VectorMedia media, AnchorPane rootPane) {
		super(media, rootPane);
	}
	
	@Override
	protected void initialize() {
		// Set before super.initialize() so any overridden hook it calls sees the media.
		this.media = (VectorMedia) getAbstractMedia();
		super.initialize();
	}

	@Override
	protected void setDisableKeywordActions(boolean isDisable) {
		
	}

	@Override
	protected void setThumbnail() {
		
	}
	
	@Override
	public void save() {
		
	}

	@Override
	public void remove() {
		
	}
}
