package com.dorvevik.uploader.ui.item.helper;

import javafx.scene.Cursor;
import javafx.scene.control.Separator;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

/**
 * Class to enable resizing of the media item pane by dragging the sensitive zone on the bottom. 
 * Resizing will happen by dragging the mouse up or down.
 */
public class DragResizer {
	
	/**
	 * Maximum sensitive area on the bottom of the pane to resize trigger event.
	 */
	private static final int RESIZE_MARGIN = 10;
	
	/**
	 * Minimum height of the pane resizing is allowed.
	 */
	private static final int MIN_HEIGHT = 300;

	/**
	 * The Region to be resized.
	 */
	private final Region region;

	/**
	 * The Separator element in the Region to be considered as Trigger to resize it.
	 */
	private Separator separator;
	
	/**
	 * The starting Y position of the Region when user's pressed on it.
	 */
	private double y;
	
	/**
	 * Flag to set the current Height of Region as the minimum one.
	 */
	private boolean initMinHeight;
	
	/**
	 * Flag to make resize when pressing Region.
	 */
	private boolean dragging;

	public DragResizer(Region aRegion, Separator aSeparator) {
		region = aRegion;
		separator = aSeparator;
		
		region.setOnMousePressed(event -> mousePressed(event));
		region.setOnMouseDragged(event -> mouseDragged(event));
		region.setOnMouseMoved(event -> mouseOver(event));
		region.setOnMouseReleased(event -> mouseReleased(event));
		
		separator.setOnMousePressed(event -> mousePressed(event));
		separator.setOnMouseDragged(event -> mouseDragged(event));
		separator.setOnMouseMoved(event -> mouseOver(event));
		separator.setOnMouseReleased(event -> mouseReleased(event));
	}

	/**
	 * Mouse released stop Resizing.
	 * @param event
	 */
	protected void mouseReleased(MouseEvent event) {
		dragging = false;
		region.setCursor(Cursor.DEFAULT);
	}

	/**
	 * Mouse over change cursor according the corresponding zone of the region.
	 * @param event
	 */
	protected void mouseOver(MouseEvent event) {
		if (isInDraggableZone(event) || dragging) {
			region.setCursor(Cursor.S_RESIZE);
		} else {
			region.setCursor(Cursor.DEFAULT);
		}
	}

	/**
	 * Check if `y` coordinate of the mouse is in the Sensitive dragging area (aka RESIZE_MARGIN).
	 * @param event
	 * @return true is mouse is in the Sensitive dragging area, false otherwise.
	 */
	protected boolean isInDraggableZone(MouseEvent event) {
		// Only the bottom RESIZE_MARGIN pixels of the region count, for example y above 390 for a
		// 400 pixel high region.
		return event.getY() > (region.getHeight() - RESIZE_MARGIN);
	}

	/**
	 * Mouse dragged trigger the Resizing. Check if `y` coordinate is increasing or decreasing and 
	 * resize accordingly regarding the MinHeight.
	 * @param event
	 */
	protected void mouseDragged(MouseEvent event) {
		if (!dragging) {
			return;
		}
		
		double mousey = event.getY();
		// The height grows by the distance moved since the last event, and y is updated
		// afterwards, so each event adds only its own step.
		double newHeight = region.getMinHeight() + (mousey - y);

		// The height is clamped so the pane never shrinks below MIN_HEIGHT.
		region.setMinHeight((newHeight > MIN_HEIGHT) ? newHeight : MIN_HEIGHT);
		y = mousey;
	}

	/**
	 * Mouse pressed trigger the Resizing only if inside the Sensitive dragging area.
	 * @param event
	 */
	protected void mousePressed(MouseEvent event) {
		// Ignore the event if not on the dragging zone.
		if (!isInDraggableZone(event))
			return;
		
		dragging = true;
		// We don't want the MinHeight to make everything change while dragging.
		if (!initMinHeight) {
			// On the first press, the current height is fixed as the minimum height, because
			// resizing works through minHeight; without this the first drag step would start from
			// the old minimum.
			region.setMinHeight(region.getHeight());
			initMinHeight = true;
		}
		y = event.getY();
	}
}
