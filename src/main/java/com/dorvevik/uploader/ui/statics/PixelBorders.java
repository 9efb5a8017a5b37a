/*
 * Defines one shared solid border of default width whose radius of 4 matches bgOnMouseUploadItem,
 * so both can sit on one node.
 */
package com.dorvevik.uploader.ui.statics;

import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;

public final class PixelBorders {


    public static final Border brOnMouseUploadItem = new Border(new BorderStroke(Color.web("#6ebaf2"), BorderStrokeStyle.SOLID, new CornerRadii(4), BorderWidths.DEFAULT));

}
