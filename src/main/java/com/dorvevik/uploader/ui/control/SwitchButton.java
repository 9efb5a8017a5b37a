/*
 * Draws an on/off switch as a group of three shapes used as the toggle button's graphic: a colored
 * rounded track, a white cover of the same size on top of it, and a white knob. Changing the
 * selected state slides the knob and scales the cover away or back, so the colored track shows
 * only while selected. Size, colors and knob travel come from the fields, which the constructors
 * set before initialize runs.
 */
package com.dorvevik.uploader.ui.control;

import com.dorvevik.uploader.ui.statics.PixelBackgrounds;
import com.dorvevik.uploader.ui.statics.PixelEffects;

import javafx.animation.ScaleTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.control.ToggleButton;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class SwitchButton extends ToggleButton{
	
	private Group shape;
	private Rectangle rect, rectHide;
	private Circle circle;
	private double scale = 1, stroke = 1, radius = 15,
				height = 15, width = 30;
	private Color rectColorSelected = Color.web("#3b9dff"),
				rectColorStroke = Color.web("#afb0af");

	public SwitchButton() {
		super();
		initialize();
	}

	/**
	 * Size 35 gives radius 17.5, height 17.5 and width 35, the same half-height-to-width shape as
	 * the 15 by 30 default.
	 */
	public SwitchButton(double size) {
		super();
		radius = size / 2;
		height = size / 2;
		width = size;
		stroke = size / 60;
		initialize();
	}
	
	
	public SwitchButton(String text) {
		super(text);
		initialize();
	}

	private void initialize() {
		
		//1.draw the rect
		rect = new Rectangle(0, 0, width, height);
		rect.setStroke(rectColorStroke);
		rect.setStrokeWidth(1);
		rect.setArcHeight(radius);
		rect.setArcWidth(radius);
		rect.setFill(rectColorSelected);
		
		//2.draw the inverse rect
		rectHide = new Rectangle(0, 0, width, height);
		rectHide.setStroke(rectColorStroke);
		rectHide.setStrokeWidth(1);
		rectHide.setArcHeight(radius);
		rectHide.setArcWidth(radius);
		rectHide.setFill(Color.WHITE);
		
		//3.draw the circle
		circle = new Circle(radius / 2, radius / 2, radius / 2 - 1);
		circle.setStroke(Color.web("#e3e3e3"));	
		circle.setStrokeWidth(1);
		circle.setFill(Color.WHITE);
		circle.setEffect(PixelEffects.dropShadow);
		
		
		//4.create group;
		shape = new Group(rect, rectHide, circle);
		shape.setLayoutX(1);
		shape.setLayoutX(1);
		
		setBackground(PixelBackgrounds.bgWhiteEmptyEmpty);
		setGraphicTextGap(10);
		setGraphic(shape);
		setPrefHeight(height);
		
		
		
		// The four transitions are made once and reused by every toggle.
		TranslateTransition onTransition = new TranslateTransition(Duration.millis(200), circle);
		TranslateTransition offTransition = new TranslateTransition(Duration.millis(200), circle);
		ScaleTransition hideRect = new ScaleTransition(new Duration(400), rectHide);
		ScaleTransition showRect = new ScaleTransition(new Duration(300), rectHide);
		// Selecting moves the knob by radius: for size 35 its center goes from 8.75 to 26.25,
		// which is 8.75 short of the right end at 35. Each branch stops the other branch's cover
		// animation before starting its own, so a quick toggle doesn't leave the two running at
		// once; the cover scales about its own center.
		selectedProperty().addListener((observable, oldValue, newValue)->{
			if (newValue) {
				Platform.runLater(()-> {
					circle.setStroke(rectColorStroke);
					onTransition.setToX(radius);
					onTransition.play();
					
					//switch on effect
					showRect.stop();
					hideRect.setFromX(1);
					hideRect.setFromY(1);
					hideRect.setToX(0);
					hideRect.setToY(0);
					hideRect.setCycleCount(1);
					hideRect.play();
					rectHide.setStroke(rectColorSelected);
					rect.setStroke(rectColorSelected);
				});
			} else {
				Platform.runLater(()-> {
					circle.setStroke(Color.web("#e3e3e3"));
					offTransition.setToX(0);
					offTransition.play();
					
					//switch off effect
					hideRect.stop();
					showRect.setFromX(0);
					showRect.setFromY(0);
					showRect.setToX(1);
					showRect.setToY(1);
					showRect.setCycleCount(1);
					showRect.play();
					rectHide.setStroke(rectColorStroke);
					rect.setStroke(rectColorStroke);
				});
			}
		});
		
		circle.setOnMousePressed(event-> {
			
		});
		
		circle.setOnMouseDragged(event-> {
			
		});
		
	}
	
	/**
	 * This color is also the stroke the listener applies from the next toggle on.
	 */
	public void setGraphicColor(Color color) {
		this.rectColorSelected = color;
		rect.setFill(this.rectColorSelected);
	}
	
	public void setGraphicScale(double scale) {
		this.scale = scale;
		shape.setScaleX(scale);
		shape.setScaleY(scale);
	}
}
