/*
 * Pairs a styled name label with a 35-wide switch; bind links the switch's selected state both
 * ways to an outside property, while the value property here changes only through setValue and is
 * not tied to the switch.
 */
package com.dorvevik.uploader.ui.control;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;

public class PropertyBoolean {
	
	private Label name;
	private SwitchButton switchButton;
	private SimpleBooleanProperty value = new SimpleBooleanProperty();
	
	public PropertyBoolean(String name) {
		this.name = new Label(name);
		this.name.getStyleClass().add("property-name");
		this.switchButton = new SwitchButton(35);
		this.switchButton.setContentDisplay(ContentDisplay.RIGHT);
		initialize();
	}
	
	/**
	 * Binding both ways first copies the given property's current value into the switch.
	 */
	public void bind(SimpleBooleanProperty value) {
		Bindings.bindBidirectional(this.switchButton.selectedProperty(), value);
		
	}
 	
	private void initialize() {
		
	}
	
	public boolean isValue() {
		return value.get();
	}

	public SimpleBooleanProperty getValueProperty() {
		return value;
	}
	
	public void setValue(boolean value) {
		this.value.set(value);
	}

	public Label getName() {
		return name;
	}

	public SwitchButton getSwitchButton() {
		return switchButton;
	}
}
