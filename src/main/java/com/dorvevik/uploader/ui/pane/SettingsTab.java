/*
 * Builds the settings page as a two-column grid of labelled switches, sliders and theme buttons,
 * each tied to a property of the PixelConfig singleton so edits reach the configuration. Rows are
 * appended in order through the row counter. Every helper post-increments it, so the call order in
 * init() is the on-screen order. Calls to addRow with no nodes only consume an index, leaving an
 * empty spacer row. The theme buttons swap the white and black stylesheets on the scene and record
 * the choice in the config.
 */
package com.dorvevik.uploader.ui.pane;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.configuration.PixelTheme;
import com.dorvevik.uploader.ui.control.PropertyBoolean;
import com.dorvevik.uploader.ui.statics.PixelBackgrounds;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

public class SettingsTab extends GridPane
{
	private PixelConfig config;

	private String pixelCss;
	private String pixelCssBlack;	

	/**
	 * Next free grid row, starting at 1; each helper and each addRow(row++) consumes exactly one
	 * index.
	 */
	private int row = 1;
	
	public SettingsTab()
	{
		config = PixelConfig.getInstance();

		// Both stylesheets are resolved from the classpath root; a missing file makes getResource
		// return null and the constructor throw NullPointerException.
		pixelCss = this.getClass().getResource("/pixel-white.css").toExternalForm();
		pixelCssBlack = this.getClass().getResource("/pixel-black.css").toExternalForm();

		init();
	}	
	
	private void init()
	{	
		
		Button bWhite;
		Button bBlack;
		HBox hBox;
		
		this.setVgap(5d);
		
		this.setBackground(PixelBackgrounds.bgWhiteEmptyEmpty);
		
	    ColumnConstraints colName = new ColumnConstraints();
	    ColumnConstraints colValue = new ColumnConstraints();

	    // Names get a 320 preferred width and switches 60; both columns may grow when space is
	    // spare.
	    colName.setPrefWidth(320d);
	    colName.setHgrow(Priority.SOMETIMES);
	    colValue.setPrefWidth(60d);
	    colValue.setHgrow(Priority.SOMETIMES);

	    this.getColumnConstraints().add(colName);
	    this.getColumnConstraints().add(colValue);
	    
		// ********************************************************************************************
	    Slider sliderSizeOfImagePreview = new Slider();
	    sliderSizeOfImagePreview.setMin(0.3d);
	    sliderSizeOfImagePreview.setMax(0.8d);
	    
	    // The initial value is set before the value listener is attached further down, so loading
	    // it does not write back to the config.
	    sliderSizeOfImagePreview.setValue(config.getSizeImagePreview().get());
	    
	    // ********************************************************************************************
	    //color theme

	    addRow(row++);
	    
	    Label schemaLabel = new Label("Theme:");
	    
	    schemaLabel.getStyleClass().add("property-description");
	    
	    bWhite = new Button();
	    
	    bWhite.getStyleClass().add("button-schema-white");
	    bWhite.setOnAction(event -> 
		{
	    	// Acts only when the white sheet is not yet on the scene: it removes black, and adds
	    	// white and records WHITE only if black is really gone. A second click on white
	    	// therefore does nothing.
	    	if(!bWhite.getScene().getStylesheets().contains(pixelCss)) 
		    {
		    	bWhite.getScene().getStylesheets().remove(pixelCssBlack);
			    if(!bWhite.getScene().getStylesheets().contains(pixelCssBlack)) 
			    {
			    	bWhite.getScene().getStylesheets().add(pixelCss);
			    	config.setColorTheme(PixelTheme.WHITE);
			    }
		    }
		});

	    bBlack = new Button();
	    
	    bBlack.getStyleClass().add("button-schema-black");
	    bBlack.setOnAction(event -> 
		{
		    // Mirror of the white handler: it swaps to the black sheet and records BLACK only when
		    // black is absent and white was removed.
		    if(!bBlack.getScene().getStylesheets().contains(pixelCssBlack)) 
		    {
		    	bBlack.getScene().getStylesheets().remove(pixelCss);
			    if(!bBlack.getScene().getStylesheets().contains(pixelCss)) 
			    {
			    	bBlack.getScene().getStylesheets().add(pixelCssBlack);
			    	config.setColorTheme(PixelTheme.BLACK);
			    }
		    }		    
		});
	    
	    hBox = new HBox();
	    hBox.setSpacing(10d);
	    hBox.getChildren().addAll(schemaLabel, bWhite, bBlack);
	    hBox.setAlignment(Pos.CENTER_LEFT);

	    // Integer.MAX_VALUE is GridPane.REMAINING, so the theme row spans every column.
	    GridPane.setColumnSpan(hBox, Integer.MAX_VALUE);
	    addRow(row++, hBox);
	    addRow(row++);
	    
	    PropertyBoolean pbCheckUpdate = new PropertyBoolean("Check for updates automatically");
	    addProperty(pbCheckUpdate, config.isCheckUpdate());
	    
	    // ********************************************************************************************
	    PropertyBoolean pbShowPreview = new PropertyBoolean("Show image preview");
	    
	    // Bound here instead of through addProperty, so no blank row follows and the size slider
	    // sits directly under this switch.
	    pbShowPreview.bind(config.isShowToolTipImage());
	    // The slider starts disabled when the preview is off; this listener follows later changes.
	    sliderSizeOfImagePreview.setDisable(!config.isShowToolTipImage().get());
	    // Keeps the slider's disabled state the inverse of the preview flag as the flag changes.
	    config.isShowToolTipImage().addListener((observable, oldValue, newValue)->
	    {

	    	if(newValue)
	    	{
	    		sliderSizeOfImagePreview.setDisable(false);
	    	}
	    	else
	    	{
	    		sliderSizeOfImagePreview.setDisable(true);
	    	}
	    });
	    
	    addRow(row++, pbShowPreview.getName(), pbShowPreview.getSwitchButton());

	    // Invalidation listener that copies every slider move into the config; nothing shown here
	    // pushes later config changes back to the slider.
	    sliderSizeOfImagePreview.valueProperty().addListener(observable -> 
	    { 
	    	config.getSizeImagePreview().set(sliderSizeOfImagePreview.getValue());		
	    });	    
	    GridPane.setColumnSpan(sliderSizeOfImagePreview, Integer.MAX_VALUE);
	    addRow(row++, sliderSizeOfImagePreview);
	    
	    addRow(row++);

	    // ********************************************************************************************
	    PropertyBoolean pbShowVideoPreview = new PropertyBoolean("Show video preview");
	    addProperty(pbShowVideoPreview, config.isShowToolTipVideo());
	    
	    // ********************************************************************************************
	    PropertyBoolean pbFtpPercentage = new PropertyBoolean("Progress in percentage");
	    addProperty(pbFtpPercentage, config.isFtpPercentageProgress());

	    // ********************************************************************************************
	    Label descFtpConnections = new Label("Maximum simultaneous transfers of the files to stocks");
	    addPropertyDescription(descFtpConnections);
	    
	    Slider sliderNumberOfFtpConnection = new Slider();
	    
	    sliderNumberOfFtpConnection.setMin(1d);
	    sliderNumberOfFtpConnection.setMax(5d);
	    sliderNumberOfFtpConnection.setMajorTickUnit(1d);
	    sliderNumberOfFtpConnection.setMinorTickCount(0);
	    sliderNumberOfFtpConnection.setShowTickLabels(true);
	    sliderNumberOfFtpConnection.setSnapToTicks(true);
	    // The binding first copies the config value into the slider, then keeps both in sync;
	    // snapping with one major tick and no minor ticks keeps values on whole numbers 1 to 5.
	    sliderNumberOfFtpConnection.valueProperty().bindBidirectional(config.getNumberOfFtpConnection());
	    
	    GridPane.setColumnSpan(sliderNumberOfFtpConnection, Integer.MAX_VALUE);
	    addRow(row++, sliderNumberOfFtpConnection);
	    
	    // An empty Pane fills this row as extra spacing before the next group.
	    addRow(row++, new Pane());
	    
	    // ********************************************************************************************
	    addRow(row++);
	    
	    PropertyBoolean pbShowCsvExportWindow = new PropertyBoolean("Show CSV Export Window");
	    addProperty(pbShowCsvExportWindow, config.isCsvExportWindowProperty());
	    
	    addRow(row++);
	    
	    PropertyBoolean pbSpellChecking = new PropertyBoolean("Spell Checking");	    
	    addProperty(pbSpellChecking, config.isSpellChecking());
	    
	    // Group heading spanning all columns; the switches below use the tighter sub-property
	    // layout with no blank rows between them.
	    Label labelAutokeywording = new Label("Keywords detect");
	    addRemainingProperty(labelAutokeywording);
	    
	    PropertyBoolean pbUseRecognize = new PropertyBoolean("Use Recognize");
	    addSubProperty(pbUseRecognize, config.isUseRecognize());
	    
	    PropertyBoolean pbUseLandmark = new PropertyBoolean("Use Landmark detect");
	    addSubProperty(pbUseLandmark, config.isUseLandmark());

	    PropertyBoolean pbUseWeb = new PropertyBoolean("Use Web");
	    addSubProperty(pbUseWeb, config.isUseWeb());

	    PropertyBoolean pbUseThesaurus = new PropertyBoolean("Use Thesaurus");
	    addSubProperty(pbUseThesaurus, config.isUseThesaurus());
	    
	    // ********************************************************************************************
	    addRow(row++);
	    
	    Label labelClearMetadata = new Label("Metadata clearing");
	    addRemainingProperty(labelClearMetadata);

	    PropertyBoolean clearExif = new PropertyBoolean("EXIF");
	    addSubProperty(clearExif, config.isClearExif());

	    PropertyBoolean clearIptc = new PropertyBoolean("IPTC");
	    addSubProperty(clearIptc, config.isClearIptc());

	    PropertyBoolean clearXmp = new PropertyBoolean("XMP");
	    addSubProperty(clearXmp, config.isClearXmp());
	    
	    PropertyBoolean pbSaveBefore = new PropertyBoolean("Save selected files before uploading");	    
	    addProperty(pbSaveBefore, config.isSaveBeforeUpload());

	    // The save-state switch exists only when the config reports debug mode.
	    if(config.isDebug())
	    {
			PropertyBoolean pbSaveState = new PropertyBoolean("Save last state");	    
			addProperty(pbSaveState, config.isSaveState());
	    }
	    // ********************************************************************************************
	}
	
	//**********************************************************************************************
	private void addRemainingProperty(Node property)
	{
		property.getStyleClass().add("property-name");
		GridPane.setColumnSpan(property, Integer.MAX_VALUE);
		addRow(row++, property);
	}
	
	/**
	 * Same as addRemainingProperty but styled as a description.
	 */
	private void addPropertyDescription(Node property)
	{
		property.getStyleClass().add("property-description");
		GridPane.setColumnSpan(property, Integer.MAX_VALUE);
		addRow(row++, property);
	}

	/**
	 * Binds the switch, adds the name and switch row, then a blank row, so each top-level property
	 * uses two row indices.
	 */
	private void addProperty(PropertyBoolean property, SimpleBooleanProperty booleanProperty)
	{
		property.bind(booleanProperty);
		addRow(row++, property.getName(), property.getSwitchButton());
		addRow(row++);
	}
	
	/**
	 * Uses one row index and no blank row, so sub-properties stack tightly under their heading.
	 */
	private void addSubProperty(PropertyBoolean property, SimpleBooleanProperty booleanProperty)
	{
		property.bind(booleanProperty);
		
		// Replaces every style class on the name node, so only subproperty-name styles it.
		property.getName().getStyleClass().clear();
		property.getName().getStyleClass().add("subproperty-name");
		
		addRow(row++, property.getName(), property.getSwitchButton());
	}
}
