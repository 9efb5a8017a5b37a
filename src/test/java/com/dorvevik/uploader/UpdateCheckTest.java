package com.dorvevik.uploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dorvevik.uploader.service.update.ServiceCheckUpdate;
import com.dorvevik.uploader.ui.pane.NotificationPane;

import java.util.HashMap;
import java.util.Optional;

import javafx.concurrent.Worker;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StubServer;

/**
 * Job 17 (update check on start, "Check for updates automatically" on by default): the stand-in on
 * 8443, where the bundled UpdateUrl points, announces a version against the bundled 1.0.0.
 */
class UpdateCheckTest {

	static StubServer stub;

	@BeforeAll
	static void start() throws Exception {
		TestMedia.freshHome();
		stub = new StubServer("1.0.0");
		stub.start(8443);
	}

	@AfterAll
	static void stop() {
		stub.stop();
	}

	static Optional<NotificationPane> notice(Stage stage, String text) {
		return stage.getScene().lookup("#anchorCenterPane").lookupAll("*").stream()
				.filter(n -> n instanceof NotificationPane && ((NotificationPane) n).getName().startsWith(text))
				.map(n -> (NotificationPane) n).findFirst();
	}

	@Test
	void newerVersionOffersDownloadAndStoppedStandInSaysCheckingIsNotAvailable() throws Exception {
		stub.setVersion("1.1.0");
		Stage stage = Fx.startProgram();
		Fx.waitFor(() -> notice(stage, "New version is available!")
				.filter(n -> n.lookupAll(".button").stream().anyMatch(b -> "Download".equals(((Button) b).getText()))).isPresent(), 20);

		stub.stop();
		Stage offline = Fx.startProgram();
		Fx.waitFor(() -> notice(offline, "Checking for updates is not available.").isPresent(), 20);
		stub.start(8443);
	}

	/** PixelConfig.versionCompare against the bundled 1.0.0: the same or an older version is no update. */
	@Test
	void sameOrOlderVersionShowsNothing() throws Exception {
		for (String version : new String[] {"1.0.0", "0.9.9"}) {
			stub.setVersion(version);
			Stage stage = Fx.startProgram();
			Thread.sleep(2000);
			assertFalse(Fx.call(() -> notice(stage, "New version is available!").isPresent()), version);
		}
	}

	/** A newer version's files.json fills the files map the caller passed. */
	@Test
	void newerVersionFillsTheCallersFilesList() throws Exception {
		stub.setVersion("1.1.0");
		HashMap<String, String> files = new HashMap<>();
		ServiceCheckUpdate check = Fx.call(() -> new ServiceCheckUpdate("1.0.0", files));
		Fx.run(check::start);
		Fx.waitFor(() -> check.getState() == Worker.State.SUCCEEDED, 20);
		assertEquals("1.1.0", files.get("version"));
	}
}
