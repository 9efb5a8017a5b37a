/*
 * Wraps a ProgressIndicator in a 70-by-70 pane that attaches itself to a chosen parent when made
 * visible and detaches itself when hidden.
 */
package com.dorvevik.uploader.ui.pane;

import com.dorvevik.uploader.ui.AnchorPanes;

import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

public class ProgressIndicatorPane extends AnchorPane
{
	private static final int size = 70;
	
	private ProgressIndicator indicator;	
	private String doneText;
	private Pane parent;
	
	public ProgressIndicatorPane()
	{
		this(null);
	}
	
	public ProgressIndicatorPane(String doneText)
	{
		indicator = new ProgressIndicator();
		indicator.setStyle("-fx-spin-enabled: false;");
		
		this.doneText = doneText;
		
		getChildren().add(indicator);
		AnchorPanes.align(indicator, 0d);
		
		// setParent must be called before setVisible(true), otherwise nothing is attached; with no
		// parent, visibility changes only flip the flag.
		this.visibleProperty().addListener((observable, oldValue, newValue) ->
		{
			if (newValue) 
			{
				toFront();

				if(parent != null)
					parent.getChildren().add(this);
			} 
			else 
			{
				if(parent != null)
					parent.getChildren().remove(this);
			}
		});
		
		setPrefSize(size, size);
		
		setVisible(false);
	}
	
	public ProgressIndicator getIndicator() { return indicator; }
	
	public void setParent(Pane parent) { this.parent = parent; }
	
	public void setPos(double x, double y) { setLayoutX(x); setLayoutY(y); }
	
	public void setSize(int w, int h) { setPrefSize(w, h); }
	
	public void loadStyle(String style) 
	{
		getStylesheets().clear();
		// The path is resolved against this class, so a missing resource throws
		// NullPointerException and leaves the stylesheet list cleared.
		getStylesheets().add(this.getClass().getResource(style).toExternalForm());
	}

}
