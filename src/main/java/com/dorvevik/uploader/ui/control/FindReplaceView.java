/*
 * Empty AnchorPane subclass that adds no fields or behavior.
 */
package com.dorvevik.uploader.ui.control;

import javafx.scene.layout.AnchorPane;

public class FindReplaceView extends AnchorPane {
}
