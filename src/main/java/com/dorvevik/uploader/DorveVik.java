/*
 * Starts the JavaFX app: launch calls start, which loads the main layout from pixel.fxml, hands
 * this application and the stage to its controller, sizes the stage from the primary screen and
 * adds a stylesheet chosen by the configured color theme before showing it.
 */
package com.dorvevik.uploader;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.configuration.PixelTheme;

import java.util.logging.Level;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class DorveVik extends Application {

	static {
		// Runs when the class loads, so both JSSE properties are set before any TLS connection the
		// app opens.
		System.setProperty("jdk.tls.useExtendedMasterSecret", "false");
		System.setProperty("jdk.tls.client.enableSessionTicketExtension", "false");
	}

	/**
	 * The stage size is this fraction of the primary screen's visual bounds, so a 1920x1040 area
	 * gives a stage 1248 wide and 1040 tall.
	 */
	private float cropFactorW = .65F;
	private float cropFactorH = 1;

	public static void main(String[] args) {
		try {
			launch(args);
		} catch (Exception e) {
			PixelConfig.logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	@Override
	public void start(Stage primaryStage) throws Exception {

		FXMLLoader loader = new FXMLLoader(getClass().getResource("/pixel.fxml"));

		BorderPane root = loader.load();
		primaryStage.setTitle("DorveVik x86");
		primaryStage.getIcons().add(new Image("/DorveVik.png"));

		PixelController controller = loader.getController();
		controller.setApplication(this);
		controller.setMainWindow(primaryStage);

		Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();

		primaryStage.setWidth(primaryScreenBounds.getWidth() * cropFactorW);
		primaryStage.setHeight(primaryScreenBounds.getHeight() * cropFactorH);

		Scene scene = new Scene(root, -1, -1);

		PixelTheme current = PixelConfig.getInstance().getColorTheme();

		// Any theme other than BLACK, including WHITE, gets the white stylesheet.
		switch (current) {

			case BLACK:
				scene.getStylesheets().add(getClass().getResource("/pixel-black.css").toExternalForm());
				break;
			case WHITE:
			default:
				scene.getStylesheets().add(getClass().getResource("/pixel-white.css").toExternalForm());
				break;
		}

		primaryStage.setScene(scene);
		primaryStage.show();

	}
}
