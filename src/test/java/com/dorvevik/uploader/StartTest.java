/*
 * Starts the program on a cleared home and checks the first-run window, the release note's Hide
 * button, Ctrl+R and Escape, and the version message a double press on the app name opens. Each
 * test starts its own program, but only the BeforeAll clears ~/.dorvevik, so the second test
 * starts on whatever the first left there.
 */
package com.dorvevik.uploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevik.uploader.ui.ReleaseNote;
import com.dorvevik.uploader.ui.SystemMessage;


import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 1 (start) and job 20 (about): the program started as main starts it, on a first run. */
class StartTest {

	@BeforeAll
	static void freshHome() throws Exception {
		TestMedia.freshHome();
	}

	static boolean hasReleaseNote(AnchorPane center) {
		// Only direct children of the center pane are checked.
		return center.getChildren().stream().anyMatch(n -> n instanceof ReleaseNote);
	}

	@Test
	void startShowsWindowAndReleaseNoteThatHidesAndComesBackWithCtrlR() throws Exception {
		Stage stage = Fx.startProgram();
		AnchorPane center = Fx.call(() -> (AnchorPane) stage.getScene().lookup("#anchorCenterPane"));
		Fx.run(() -> {
			assertTrue(stage.isShowing());
			// A fresh home gives the white theme, listed first.
			assertTrue(stage.getScene().getStylesheets().get(0).endsWith("/pixel-white.css"));
			assertFalse(stage.getIcons().isEmpty());
			assertFalse(stage.getTitle().isEmpty());
			// No cards are loaded, so the counter reads zero of zero.
			assertEquals("0 / 0", ((Label) stage.getScene().lookup("#labelCount")).getText());
			assertTrue(hasReleaseNote(center), "first run shows the release note");
		});
		Fx.run(() -> {
			ReleaseNote note = (ReleaseNote) center.getChildren().stream().filter(n -> n instanceof ReleaseNote).findFirst().get();
			// Hide is found by button text among the note's .button nodes.
			Button hide = (Button) note.lookupAll(".button").stream().filter(b -> "Hide".equals(((Button) b).getText())).findFirst().get();
			hide.fire();
			assertFalse(hasReleaseNote(center));
			// The flags are shift false, control true, so this is Ctrl+R on the root.
			Event.fireEvent(stage.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.R, false, true, false, false));
			assertTrue(hasReleaseNote(center), "Ctrl+R opens it again");
			ReleaseNote again = (ReleaseNote) center.getChildren().stream().filter(n -> n instanceof ReleaseNote).findFirst().get();
			// Escape goes to the note itself, not to the scene root.
			Event.fireEvent(again, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
			assertFalse(hasReleaseNote(center), "Escape closes it");
		});
	}

	@Test
	void doubleClickOnAppNameShowsTheVersion() throws Exception {
		Stage stage = Fx.startProgram();
		Fx.run(() -> {
			Node appName = stage.getScene().lookup("#appName");
			// A click count of 2 with the primary button down makes this a double press, sent as
			// MOUSE_PRESSED.
			Event.fireEvent(appName, new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
					false, false, false, false, true, false, false, false, false, false, null));
		});
		// Searches all open windows, since the message opens in its own window.
		Fx.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof SystemMessage
				&& ((SystemMessage) w).getScene().getRoot().lookupAll(".label").stream()
						.anyMatch(l -> ((Label) l).getText().contains("Version: "))), 10);
	}
}
