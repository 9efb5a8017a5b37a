/*
 * Wraps a vector media file in the shared item controls and fills only two attribute labels from
 * it.
 */
package com.dorvevik.uploader.ui.item;

import com.dorvevik.uploader.media.VectorMedia;
import com.dorvevik.uploader.ui.pane.ToolTipImagePane;
import com.dorvevik.uploader.util.Utils;

import javafx.scene.layout.AnchorPane;

/**
 * Vector item that shows its media's pixel size and file size; thumbnail, keyword actions, save and
 * remove do nothing.
 */
public class PixelVector extends PixelItem {
	private ToolTipImagePane toolTipImage;
	private VectorMedia media;

	public PixelVector(VectorMedia media, AnchorPane rootPane) {
		super(media, rootPane);
	}
	
	@Override
	protected void initialize() {
		// Stored before super.initialize() so that overridden hooks reached from it already see
		// the typed media.
		this.media = (VectorMedia) getAbstractMedia();
		super.initialize();
		// Unlike the image item, this writes the size even when a dimension is zero, e.g. "0 x 0",
		// and never colours it.
		this.attrSize.setText(this.media.getW() + " x " + this.media.getH());
		this.attrLength.setText(Utils.humanReadableByteCount(this.media.getFileLength(), false));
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
