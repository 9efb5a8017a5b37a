/*
 * Checks that choosing the black scheme and flipping the "Spell Checking" switch in the settings
 * pane are written to ~/.dorvevik/config.properties, and that a second program start takes the
 * black theme. The test reads the switch state first, so it can expect the opposite value on disk;
 * stored reloads the file on each call.
 */
package com.dorvevik.uploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.configuration.PixelTheme;
import com.dorvevik.uploader.ui.control.SwitchButton;
import com.dorvevik.uploader.ui.pane.SettingsTab;

import java.io.FileInputStream;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Job 18: settings made in the settings pane persist and come back. */
class SettingsTest {

	/**
	 * Throws if the program has not yet written the file.
	 */
	static Properties stored() throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(Paths.get(System.getProperty("user.home"), ".dorvevik", "config.properties").toFile())) {
			p.load(in);
		}
		return p;
	}

	@Test
	void themeAndSwitchPersistAndComeBackOnTheNextStart() throws Exception {
		Stage stage = Fx.startProgram();
		PixelConfig config = PixelConfig.getInstance();
		// Read before the flip; the stored value must be its negation.
		boolean spelling = config.isSpellChecking().get();
		// opening the pane slides the item list on the FX thread
		Region list = Fx.call(() -> (Region) stage.getScene().lookup("#vboxItemPane"));
		// The listener adds on the FX thread while the test thread reads, hence a copy-on-write
		// list.
		List<Boolean> onFx = new CopyOnWriteArrayList<>();
		// Records, for every padding change of the item list, whether it ran on the FX thread.
		Fx.run(() -> list.paddingProperty().addListener((o, a, b) -> onFx.add(Platform.isFxApplicationThread())));
		Fx.run(() -> {
			((Button) stage.getScene().lookup("#settingsBtn")).fire();
			SettingsTab settings = (SettingsTab) stage.getScene().lookup("#gridSettings");
			((Button) settings.lookup(".button-schema-black")).fire();
			assertTrue(stage.getScene().getStylesheets().stream().anyMatch(s -> s.endsWith("/pixel-black.css")));
			assertTrue(stage.getScene().getStylesheets().stream().noneMatch(s -> s.endsWith("/pixel-white.css")));
			Label name = (Label) settings.getChildren().stream()
					.filter(n -> n instanceof Label && "Spell Checking".equals(((Label) n).getText())).findFirst().get();
			// The switch is taken as the child right after its label, so this relies on the grid's
			// child order.
			Node next = settings.getChildren().get(settings.getChildren().indexOf(name) + 1);
			((SwitchButton) next).fire();
		});
		// A left padding of -148 is the slid-open position; waiting for it also ensures the
		// listener has fired.
		Fx.waitFor(() -> list.getPadding().getLeft() == -148, 10);
		// allMatch is also true on an empty list, so this check rests on the wait above having
		// seen changes.
		assertTrue(onFx.stream().allMatch(b -> b));
		Properties p = stored();
		assertEquals("black", p.getProperty("ColorTheme"));
		// getTheme must map the stored text "black" to PixelTheme.BLACK.
		assertEquals(PixelTheme.BLACK, config.getColorTheme().getTheme(p.getProperty("ColorTheme")));
		assertEquals(String.valueOf(!spelling), p.getProperty("SpellChecking"));
		// the next start takes the stored theme
		Stage next = Fx.startProgram();
		// A new stage must list the black stylesheet first.
		assertTrue(Fx.call(() -> next.getScene().getStylesheets().get(0).endsWith("/pixel-black.css")));
	}
}
