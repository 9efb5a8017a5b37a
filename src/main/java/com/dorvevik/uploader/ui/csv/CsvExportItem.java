/*
 * Card for one CSV template, showing its stock name in a fixed, non-collapsible titled pane with a
 * thin bar along its left edge. The local isEnabled flag is bound both ways to the template's
 * enable property, so a double press on the card, the setters here and outside changes to the
 * template stay in step and drive the bar color and an enabled style class. Selection and
 * expansion are set from outside through the protected methods.
 */
package com.dorvevik.uploader.ui.csv;

import com.dorvevik.uploader.csv.CsvTemplate;
import com.dorvevik.uploader.ui.AnchorPanes;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;

public class CsvExportItem extends AnchorPane {
	
	private TitledPane titledPane;
	private CsvTemplate csvTemplate;
	private boolean isSelected;
	private SimpleBooleanProperty isEnabled = new SimpleBooleanProperty();
	
	public CsvExportItem(CsvTemplate csvTemplate) {
		this.csvTemplate = csvTemplate;
		setPrefWidth(250);
		
		Path path = new Path();
		path.getElements().addAll(
				new MoveTo(0, 3),
                new LineTo(0, 29));
		path.setStrokeWidth(4);
		path.setStroke(CsvPane.sbColor);
		// The bar is bright while enabled and near-transparent white while disabled.
		path.strokeProperty().bind(
				Bindings.when(csvTemplate.enableProperty())
				.then(CsvPane.sbColor)
				.otherwise(new Color(1, 1, 1, 0.1)));
	
		VBox box = new VBox();
		box.setSpacing(4);
		box.setPadding(new Insets(6, 14, 6, 14));
		
		titledPane = new TitledPane();
		titledPane.setContent(box);
		titledPane.setCollapsible(false);
		titledPane.setExpanded(false);
		titledPane.setText(csvTemplate.getStock());
		AnchorPanes.align(titledPane, 0.);
		
		this.getChildren().add(titledPane);
		this.getChildren().add(path);
		
		// Binding copies the template's current value into isEnabled; the listener is added later,
		// so it never sees this first copy.
		Bindings.bindBidirectional(isEnabled, csvTemplate.enableProperty());
		
		path.addEventFilter(MouseEvent.MOUSE_PRESSED, event-> {
			if (event.getClickCount() == 2) {
				isEnabled.set(!isEnabled.get());
				event.consume();
			}
		});
		
		// Toggles on a double press anywhere in the card and consumes the press so the children
		// don't get it; a third press has click count 3 and doesn't toggle back.
		this.addEventFilter(MouseEvent.MOUSE_PRESSED, event-> {
			if (event.getClickCount() == 2) {
				isEnabled.set(!isEnabled.get());
				event.consume();
			}
		});
	
		isEnabled.addListener((obs, oldValue, isEnabled)->{
			if (isEnabled) {
				titledPane.getStyleClass().add("titled-pane-enabled");
			} else {
				titledPane.getStyleClass().remove("titled-pane-enabled");
			}
		});
		
		// Applies the style for the value copied at bind time, which the listener missed.
		if (isEnabled.get()) {
			titledPane.getStyleClass().add("titled-pane-enabled");
		} 
	}
	
	protected ReadOnlyBooleanProperty getFocusProperty() {
		return titledPane.focusedProperty();
	}
	
	/**
	 * Each call adds another entry to the style list, and one unselect removes only one of them.
	 */
	protected void setTitledPaneSelected() {
		this.isSelected = true;
		titledPane.getStyleClass().add("titled-pane-selected");
	}
	
	protected void setTitledPaneUnSelected() {
		this.isSelected = false;
		titledPane.getStyleClass().remove("titled-pane-selected");
	}
	
	protected boolean isSelected() {
		return isSelected;
	}
	
	protected void setEnable() {
		isEnabled.set(true);
	}
	
	protected void setDisable() {
		isEnabled.set(false);
	}
	
	protected boolean isEnable() {
		return isEnabled.get();
	}
	
	/**
	 * Collapsible is turned on only around the change and off again, so the title stays locked
	 * against the user toggling it.
	 */
	protected void setExpanded() {
		 titledPane.setCollapsible(true);
		 titledPane.setExpanded(true);
		 titledPane.setCollapsible(false);
	}
	
	protected void setCollapsed() {
		 titledPane.setCollapsible(true);
		 titledPane.setExpanded(false);
		 titledPane.setCollapsible(false);
	}
	
	protected CsvTemplate getCsvTemplate() {
		return csvTemplate;
	}
}
