/*
 * Pop-up panel with source and target format pickers, a progress indicator and open/hide links,
 * which grows and fades in when it becomes visible and shrinks and fades out on hide. Its height
 * is animated through writableHeight, which keeps the bottom at bottomEdge, so show and hide
 * choose the motion by setting bottomEdge before the visibility changes. The open link picks a CSV
 * file, remembers its folder in the shared config and reveals the progress indicator.
 */
package com.dorvevik.uploader.ui.csv;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.configuration.PixelTheme;
import com.dorvevik.uploader.ui.AnchorPanes;
import com.dorvevik.uploader.ui.pane.ProgressIndicatorPane;
import com.dorvevik.uploader.ui.statics.PixelBackgrounds;
import com.dorvevik.uploader.ui.statics.PixelEffects;

import java.io.File;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.WritableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.util.Duration;

public class CsvConverterPane extends AnchorPane {
	private static final double HEIGHT_DEFAULT = 100;
	
	private WritableValue<Double> writableHeight;
	
	/**
	 * Y position that the panel's bottom is held at while its height animates.
	 */
	private double bottomEdge;
	
	private List<String> csvList;
	private ComboBox cbSrc = new ComboBox();
	private ComboBox cbDst = new ComboBox();
	private Hyperlink open;
	private Hyperlink hide;
	
	private ProgressIndicatorPane ps;
	
	public CsvConverterPane() {
		cbSrc.getItems().add("Pond5");
		cbDst.getItems().add("Vimeo");
		cbSrc.getSelectionModel().selectFirst();
		cbDst.getSelectionModel().selectFirst();
		open = new Hyperlink("Open and convert");
		hide = new Hyperlink("Hide");
		open.getStyleClass().add("hyperlink-csv");
		hide.getStyleClass().add("hyperlink-csv");
		ps = new ProgressIndicatorPane();
		ps.setVisible(false);
		ps.setSize(30, 30);
		cbSrc.setPrefWidth(150);
		cbDst.setPrefWidth(150);
		init();
	}
	
	public void setCsvList(List<String> csvList) {
		this.csvList = csvList;
	}

	private void init() {

		Insets insets = new Insets(0, 0, 0, 0);
		setPadding(insets);
		setEffect(PixelEffects.dropShadowListView);
		setBackground(new Background(new BackgroundFill(Color.rgb(255,255,255,1),
				CornerRadii.EMPTY, insets)));
		
		// Starts at zero height with its top at 100, so the first grow to height 100 extends
		// upward until the top reaches 0.
		bottomEdge = HEIGHT_DEFAULT;
		setLayoutY(bottomEdge);
		setPrefHeight(0);
		
		// Setting a height keeps layoutY plus height equal to bottomEdge: with the edge at 100,
		// height 40 gives layoutY 60. The timelines read their start value from getValue, which is
		// the current laid-out height.
		writableHeight = new WritableValue<Double>() {
			public Double getValue() { return getHeight(); }
		    public void setValue(Double value) {
		    	setLayoutY(bottomEdge - value);
		    	setPrefHeight(value);
		    }
		};
		
		BorderPane borderPane = new BorderPane();
		borderPane.setBackground(PixelBackgrounds.bgTransparent);
		
		HBox hCbBox = new HBox();
		hCbBox.getChildren().addAll(cbSrc, cbDst);
		hCbBox.setAlignment(Pos.CENTER);
		hCbBox.setSpacing(5);
		borderPane.setTop(hCbBox);
		
		HBox hPsBox = new HBox();
		hPsBox.getChildren().add(ps);
		hPsBox.setAlignment(Pos.CENTER);
		
		borderPane.setCenter(hPsBox);
		
		HBox hNebox = new HBox();
		hNebox.getChildren().addAll(open, new Label(" | "), hide);
		hNebox.setAlignment(Pos.CENTER);
		hNebox.setSpacing(5);
		borderPane.setBottom(hNebox);
		
		getChildren().add(borderPane);
		AnchorPanes.align(borderPane, 10., 10., 10., 0.);
        
		hide.setOnAction(a -> {
			hide();
		});
		

		// Runs only when visibility changes, so show on a panel that is already visible doesn't
		// replay the animation. The panel must be in a scene with a parent by then, since it
		// centers itself horizontally on the scene width.
		visibleProperty().addListener((obs, oldValue, isVisible) -> {
        	if (isVisible) {
        		toFront();
        		setLayoutX(getParent().getScene().getWidth() / 2 - getWidth() / 2);
        		
        		if (PixelConfig.getInstance().getColorTheme() == PixelTheme.BLACK) {
        			this.setStyle("-fx-background-color: #111112;");
        		} else {
        			this.setStyle("-fx-background-color: white;");
        		}
        		// Fades in over 500 ms while the height grows, easing out, to 100 over 200 ms from
        		// whatever height the panel has.
        		Platform.runLater(()->{
	        		FadeTransition fadeOn = new FadeTransition(new Duration(500), this);
					fadeOn.setFromValue(0);
					fadeOn.setToValue(1);

					Timeline timeline = new Timeline();
					timeline.getKeyFrames().addAll(
							new KeyFrame(Duration.millis(200), 
									new KeyValue(writableHeight, HEIGHT_DEFAULT, Interpolator.EASE_OUT)));
					
					fadeOn.play();
					timeline.play();
				});
        	};
		});
        
        open.setOnAction(a-> {
        	String src = (String)cbSrc.getValue();
        	String dst = (String)cbDst.getValue();
        	
        	FileChooser fileOpenChooser = new FileChooser();
			// Falls back to the home folder when the last used folder can't be read, for example
			// when it no longer exists.
			File userDirectory = new File(PixelConfig.getInstance().getLastSaveFileDir());
			if (!userDirectory.canRead()) {
				userDirectory = new File(PixelConfig.getInstance().getHomeDir());
			}
			fileOpenChooser.setInitialDirectory(userDirectory);
			fileOpenChooser.setTitle("Import CSV files.");
			File fileCsv = fileOpenChooser.showOpenDialog(this.getScene().getWindow());
			
			// A cancelled dialog returns null and leaves the indicator and the remembered folder
			// unchanged.
			if (fileCsv != null) {
				ps.setVisible(true);
				PixelConfig.getInstance().setLastSaveFileDir(fileCsv.getParent());
			}
        });
	}

	/**
	 * Restores the edge that hide set to 0 before making the panel visible, so the grow keeps the
	 * bottom at 100.
	 */
	public void show() {
		bottomEdge = HEIGHT_DEFAULT;
		setVisible(true);
	}
	
	/**
	 * Setting the edge to zero makes the shrink also slide the panel so its top ends at zero;
	 * show puts the edge back at the full height.
	 */
	public void hide() {
		bottomEdge = 0;
		Platform.runLater(()-> {
			FadeTransition fadeOff = new FadeTransition(new Duration(200), this);
			fadeOff.setFromValue(1);
			fadeOff.setToValue(0);

			Timeline timeline = new Timeline(new KeyFrame(Duration.millis(200), 
					new KeyValue(writableHeight, 0.)));
			
			// The panel is made invisible only after the shrink ends, so the animation stays on
			// screen; that change also runs the visibility listener, which does nothing when
			// hiding.
			timeline.setOnFinished(e->{
				Platform.runLater(()-> {
					setVisible(false);
				});
			});
			
			fadeOff.play();
			timeline.play();
		});
	}

}
