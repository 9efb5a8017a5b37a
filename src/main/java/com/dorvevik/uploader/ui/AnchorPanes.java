/*
 * Pins a node to the edges of its enclosing AnchorPane; the single-value overload applies one
 * offset to all four sides.
 */
package com.dorvevik.uploader.ui;

import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

public final class AnchorPanes {

    public static void align(final Node n, final Double value){
        AnchorPanes.align(n, value, value, value, value);
    }

    /**
     * The parameter order is right, left, top, bottom; passing null removes that side's anchor.
     */
    public static void align(final Node n, final Double right, final Double left, final Double top, final Double bottom){
        AnchorPane.setRightAnchor(n, right);
        AnchorPane.setLeftAnchor(n, left);
        AnchorPane.setTopAnchor(n, top);
        AnchorPane.setBottomAnchor(n, bottom);
    }

}
