/*
 * Abstract label that shows its text with a close button to its right, padded 4 by 6 with a
 * 6-pixel gap; callers react to the button through setOnClose.
 */
package com.dorvevik.uploader.ui.control;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;

public abstract class Span extends Label {
	
	private CrossButton button;
	
	public Span() {
		this("");
	}
	
	public Span(String text) {
		this(text, new CrossButton());
	}
	
	public Span(String text, CrossButton button) {
		super(text);
		this.button = button;
		init();
	}
	
	private void init() {
		setPadding(new Insets(4, 6, 4, 6));
		setGraphic(button);
		setContentDisplay(ContentDisplay.RIGHT);
		setGraphicTextGap(6);
	}
	
	public void addStyleClass(String name) {
		getStyleClass().add(name);
	}
	
	/**
	 * Adds a filter instead of setting a handler, so each call stacks another one, and all of them
	 * run on mouse release before the button's own handlers.
	 */
	public void setOnClose(EventHandler<MouseEvent> handler) {
		button.addEventFilter(MouseEvent.MOUSE_RELEASED, handler);
	}

}
