package com.dorvevik.uploader.ui.pane;

/**
 * Contract for tooltip-like popups that can be shown and hidden.
 */
public interface ToolTip 
{  
    // Method to show your tooltip  
	 void show();
	  
	    // Method to hide your tooltip  
	 void hide();  
	  
    // This method should return true if tooltip is visible, false otherwise  
	 boolean isShowing();  
  
	 boolean isShown();  
}
