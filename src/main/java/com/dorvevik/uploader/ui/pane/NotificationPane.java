/*
 * Builds a toast-style notification that slides in from the owner's right edge and slides back
 * out. The constructor lays out the message, an optional action button and a Cancel button. It
 * then parks the pane just past the owner's right edge at zero width and hides it. Turning it
 * visible adds it to the owner and animates its width up to 400 while the content fades in. The
 * show() variants only register the pane with a shared static NotificationPaneChangeListener.
 * hide() animates back to zero width, then unregisters, hides and detaches the pane, and auto-hide
 * reaches hide() through a background Service that sleeps first.
 */
package com.dorvevik.uploader.ui.pane;

import com.dorvevik.uploader.behavior.NotificationPaneChangeListener;
import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.exception.Exceptions;
import com.dorvevik.uploader.ui.AnchorPanes;
import com.dorvevik.uploader.ui.statics.PixelEffects;

import java.util.logging.Level;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.WritableValue;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.Duration;

public class NotificationPane extends AnchorPane
{
	private static final double WIDTH_DEFAULT = 400d;
	private static final int HEIGHT_DEFAULT = 70;
	
	/**
	 * A single listener instance is shared by every NotificationPane, so all panes register with
	 * and unregister from the same object.
	 */
	private static final NotificationPaneChangeListener  notificationPaneChangeListener = new NotificationPaneChangeListener();

	private double screenRightEdge;

	private BorderPane borderPane;

	private AnchorPane owner;

	private final String name;
	private WritableValue<Double> writableWidth;

	private boolean isGrouped = false;

	/**
	 * -1 means no auto-hide; only values above zero start a timer when the pane turns visible.
	 */
	private int duration = -1;
	
	public NotificationPane(AnchorPane owner, String msg)
	{
		this(owner, msg, null);
	}

	public NotificationPane(AnchorPane owner, String msg, Button action, int duration) 
	{
		
		this(owner, msg, action);

		// Assigned after the three-argument constructor has attached the visibility listener,
		// which reads this field only when the pane later turns visible.
		this.duration = duration;
		
	}
	
	public NotificationPane(AnchorPane owner, String msg, Button action) 
	{
		this.owner = owner;
		this.setEffect(PixelEffects.dropShadowMessage);

		name = msg;

		VBox vbox;
		Label label;
		Separator separator;
		AnchorPane topAnchorPane;
		AnchorPane bottomAnchorPane;
		Button btnCancel;

		label = new Label(msg);
		label.setWrapText(true);
		label.setMinWidth(280d);

		label.getStyleClass().add("label-notification");

		borderPane = new BorderPane();

		borderPane.getStyleClass().add("notification-pane");

		borderPane.setPrefWidth(WIDTH_DEFAULT);

		borderPane.setCenter(label);
		BorderPane.setAlignment(label, Pos.CENTER_LEFT);
		this.getChildren().add(borderPane);


		btnCancel = new Button("Cancel");
		btnCancel.setAlignment(Pos.CENTER);
		btnCancel.getStyleClass().add("button-notification");

		topAnchorPane = new AnchorPane();
		topAnchorPane.setPrefHeight(HEIGHT_DEFAULT);
		separator = new Separator(Orientation.VERTICAL);
		separator.getStyleClass().add("separator-notification");
		
		topAnchorPane.getChildren().add(separator);
		AnchorPane.setTopAnchor(separator, 0d);
		AnchorPane.setBottomAnchor(separator, 0d);
		
		AnchorPanes.align(btnCancel, 0d);
				
		bottomAnchorPane = new AnchorPane();
		bottomAnchorPane.setPrefHeight(HEIGHT_DEFAULT);
		vbox = new VBox();
		vbox.setPrefWidth(80d);
		separator = new Separator(Orientation.VERTICAL);
		separator.getStyleClass().add("separator-notification");
		
		bottomAnchorPane.getChildren().add(separator);
		AnchorPane.setTopAnchor(separator, 0d);
		AnchorPane.setBottomAnchor(separator, 0d);
		
		// With an action, the right column splits into two 35-high halves (action on top, Cancel
		// below) joined by a horizontal separator, matching the 70 default; without one, only the
		// Cancel half is added at the full 70.
		if(action != null)
		{
			action.getStyleClass().add("button-notification");
			action.setAlignment(Pos.CENTER);
			topAnchorPane.getChildren().add(action);
			topAnchorPane.setPrefHeight(35d);
			bottomAnchorPane.setPrefHeight(35d);
			AnchorPanes.align(action, 0d);

			vbox.getChildren().add(topAnchorPane);
			vbox.getChildren().add(new Separator(Orientation.HORIZONTAL));
		}

		bottomAnchorPane.getChildren().add(btnCancel);
		vbox.getChildren().add(bottomAnchorPane);

		borderPane.setRight(vbox);

		Text text = new Text(msg);
		text.snapshot(null, null);

		// The owner's right edge plus a 30 margin; for example, an owner at layoutX 0 and 800 wide
		// gives 830.
		this.screenRightEdge = owner.getWidth() + owner.getLayoutX() + 30d;

		this.setLayoutX(screenRightEdge);							// Starts just past the right edge of the owner, with zero width.
		this.setWidth(0d);
		this.setHeight(HEIGHT_DEFAULT);
		
		// Adapter the timelines animate: growing the width moves the left edge left by the same
		// amount, so the right edge stays at screenRightEdge. Width 400 with an edge of 830 puts
		// layoutX at 430.
		this.writableWidth = new WritableValue<Double>()
		{
			@Override public Double getValue() { return NotificationPane.this.getWidth(); }
			@Override public void setValue(Double value) { NotificationPane.this.setLayoutX(screenRightEdge - value); NotificationPane.this.setWidth(value); }
		};

		// ******************************************************************************************************************************
		btnCancel.setOnAction(event -> { hide(); });

		this.visibleProperty().addListener((observable, oldValue, newValue) -> 
		{
			try
			{
			// Only the true branch acts; detaching on hide happens in hide()'s finish handler
			// instead.
			if (newValue) 
			{
				toFront();														// And add it to the scene
				// If the pane is already a child of owner, JavaFX rejects the duplicate child and
				// the exception is logged and shown by the catch below.
				owner.getChildren().add(this);

				// Animate the notification panel sliding in from the right hand side.
				final FadeTransition fadeOn = new FadeTransition(new Duration(500d), borderPane);

				fadeOn.setFromValue(0d);
				fadeOn.setToValue(1d);

				final Timeline timeline = new Timeline();
																// Animate the width change so the text looks like it slides out of its envelope.
				timeline.getKeyFrames().addAll(new KeyFrame(Duration.millis(300), new KeyValue(writableWidth, WIDTH_DEFAULT, Interpolator.EASE_BOTH)));

				// Once slid in, the right anchor keeps the pane 30 from the owner's right side
				// when the owner is resized.
				timeline.setOnFinished(event -> { AnchorPane.setRightAnchor(this, 30d); });

				fadeOn.play();
				timeline.play();

				if(duration > 0)
				{
					setAutoHide(duration);
				}

			}
			}
			catch(Exception e)
			{
				PixelConfig.logger.log(Level.INFO, e.getMessage(), e);
				Exceptions.showMessage(e, owner);
			}

		});

		this.setVisible(false);
	}

	public boolean isGrouped() { return this.isGrouped; }

	/**
	 * Only hands the pane to the shared listener; it does not set visibility or attach the pane
	 * here.
	 */
	public void show() {notificationPaneChangeListener.add(this);}
	
	public void show(int duration) 
	{
		show();
		setAutoHide(duration);
	}
	

	/**
	 * The flag is set before registering, so it is already current when the listener receives the
	 * pane.
	 */
	public void show(boolean isGrouped) {this.isGrouped = isGrouped; show();}

	public void hide()
	{
		// Removes the right anchor set after slide-in so the layoutX writes from writableWidth
		// take effect; the edge is recomputed because the owner may have been resized since
		// showing.
		clearConstraints(this);
		screenRightEdge = owner.getWidth() + owner.getLayoutX() + 30d;

		final FadeTransition fadeOff = new FadeTransition(new Duration(200d), borderPane);

		fadeOff.setFromValue(1d);
		fadeOff.setToValue(0d);

		final Timeline timeline = new Timeline(new KeyFrame(Duration.millis(300), new KeyValue(writableWidth, 0d)));

		// Runs after the width reaches zero: unregister, hide, detach from the owner, then give
		// focus back to the owner.
		timeline.setOnFinished(event -> { notificationPaneChangeListener.remove(this); setVisible(false); owner.getChildren().remove(this); owner.requestFocus(); });

		fadeOff.play();
		timeline.play();

	}
	
	public void setAutoHide(int duration)
	{
		if(duration > 0)
		{
			// Each call creates a new Service, so repeated calls run independent timers that each
			// end in hide().
			new AutoHideService(duration).restart();
		}
	}
	
	
	/**
	 * Sleeps on a background thread, then hands hide() to the JavaFX application thread.
	 */
	private class AutoHideService extends Service
	{
		int duration;
		
		AutoHideService(int duration)
		{
			this.duration = duration;
		}

		@Override
		protected Task createTask()
		{
			return new Task()
			{
				@Override protected Boolean call() throws Exception	
				{ 	
					try
					{
						// Sleeps for duration milliseconds; if interrupted, the exception is
						// logged and hide() is never scheduled, because runLater comes after the
						// sleep.
						Thread.sleep(duration);
						Platform.runLater(() -> hide());
					}
					catch(Exception e)
					{
						PixelConfig.logger.log(Level.INFO, e.getMessage(), e);
					}
							
					return true;
				}		
			};
		}

	}

	public String getName() { return this.name; }
}
