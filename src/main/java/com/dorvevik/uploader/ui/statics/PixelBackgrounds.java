/*
 * Holds shared, prebuilt JavaFX backgrounds as constants; every fill uses empty insets, so each
 * covers the whole region and one instance can be reused across nodes.
 */
package com.dorvevik.uploader.ui.statics;

import javafx.geometry.Insets;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;

public final class PixelBackgrounds {

    /**
     * TRANSPARENT
     */
    public static final Background bgTransparent = new Background(new BackgroundFill(Color.TRANSPARENT, CornerRadii.EMPTY, Insets.EMPTY));
    /**
     * WHITE
     */
    public static final Background bgWhiteEmptyEmpty = new Background(new BackgroundFill(Color.rgb(255, 255, 255, 1), CornerRadii.EMPTY, Insets.EMPTY));


    /**
     * This is the same near-opaque white as the constant below, but with radius 4. That equals the
     * radius of brOnMouseUploadItem, so fill and outline corners line up.
     */
    public static final Background bgOnMouseUploadItem = new Background(new BackgroundFill(Color.rgb(255, 255, 255, 0.95), new CornerRadii(4), Insets.EMPTY));
    public static final Background bgWhiteCorneredEmpty = new Background(new BackgroundFill(Color.rgb(255, 255, 255, 0.95), new CornerRadii(8), Insets.EMPTY));

    public static final Background selectPaneSavedBg = new Background(new BackgroundFill(Color.rgb(228, 242, 255, 1), CornerRadii.EMPTY, Insets.EMPTY));


}
