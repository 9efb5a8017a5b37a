/*
 * Shows an exception's message to the user, queuing the dialog with Platform.runLater so it is
 * built on the JavaFX application thread whatever thread calls in.
 */
package com.dorvevik.uploader.exception;

import com.dorvevik.uploader.ui.SystemMessage;
import com.dorvevik.uploader.ui.pane.MessagePane;

import javafx.application.Platform;
import javafx.scene.layout.Pane;

public class Exceptions {
	
	public static void showMessage(Exception e, Pane pane) {
		
		Platform.runLater(() -> {
			new MessagePane<Pane>(pane,e.getMessage()).show();
		});
		
	}

	public static void showSystemMessage(Exception e, String userMessage) {

		Platform.runLater(() -> {
			new SystemMessage(null, userMessage+": "+ e.getMessage()).show();
		});

	}

}
