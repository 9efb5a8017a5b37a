/*
 * Shows a text label in a transparent pane at least 90 by 90. Like the progress pane, it attaches
 * itself to a set parent when shown and detaches when hidden, and it can make its text pulse.
 */
package com.dorvevik.uploader.ui.pane;

import com.dorvevik.uploader.ui.AnchorPanes;
import com.dorvevik.uploader.ui.statics.PixelBackgrounds;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.CacheHint;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public class TextIndicatorPane extends AnchorPane
{
	private static final int size = 90;
	
	private Label indicator;	
	private Pane parent;
	
	public TextIndicatorPane(String text)
	{				
		this.setMinSize(size, size);
		
		indicator = new Label(text);
		indicator.getStyleClass().add("indicator-adding");
		
		// The label is cached for speed because flicking() animates its text fill continuously.
		indicator.setCache(true);
		indicator.setCacheShape(true);
		indicator.setCacheHint(CacheHint.SPEED);

		BorderPane borderPane = new BorderPane();
		
		borderPane.setBackground(PixelBackgrounds.bgTransparent);
		
		borderPane.setCenter(indicator);
		
		getChildren().add(borderPane);
		AnchorPanes.align(borderPane, 0d);
		
		// Without a parent set through setParent before showing, nothing is attached and only the
		// visible flag changes.
		this.visibleProperty().addListener((observable, oldValue, newValue) ->
		{
			if (newValue) 
			{
				toFront();

				if(parent != null)
					parent.getChildren().add(this);
			} 
			else 
			{
				if(parent != null)
					parent.getChildren().remove(this);
			}
		});
		
		// Default position is 30,30 inside the parent; setPos replaces it.
		this.setLayoutX(30);
		this.setLayoutY(30);
		
		setVisible(false);
	}
	
	public Label getIndicator() { return indicator; }
	
	public void setParent(Pane parent) { this.parent = parent; }
	
	public void setPos(double x, double y) { setLayoutX(x); setLayoutY(y); }
	
	public void setSize(int w, int h) { setMinSize(w, h); }
	
	public void loadStyle(String style) 
	{
		getStylesheets().clear();
		getStylesheets().add(this.getClass().getResource(style).toExternalForm());
	}
	
	/**
	 * Schedules on the FX thread the restart of a Service whose Task builds an endless timeline.
	 * It moves the text fill to white over 4 seconds and, auto-reversing, back to the starting
	 * colour. Every call starts one more such timeline.
	 */
	public void flicking()
	{	
		Platform.runLater(() ->
				new Service<Boolean>()
				{
					@Override protected Task<Boolean> createTask()
					{
						return new Task<Boolean>()
						{
							@Override protected Boolean call()	
							{ 		

								KeyFrame kfP = new KeyFrame(Duration.seconds(4d),
					            new KeyValue(indicator.textFillProperty(), Color.WHITE));

					        // timeline
					        Timeline timer = new Timeline();
					        timer.getKeyFrames().add(kfP);

					        timer.setCycleCount(Animation.INDEFINITE);

					        timer.setAutoReverse(true);
					        timer.play();
					        
					        return true;
							}	
						};
					}

				}.restart());
	}
}
