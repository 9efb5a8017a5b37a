/*
 * Groups upload rows in a vertical box that fills this pane. Successive panes alternate between
 * even and odd style classes to form stripes.
 */
package com.dorvevik.uploader.ui.pane.upload;

import com.dorvevik.uploader.ui.AnchorPanes;

import javafx.geometry.Pos;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class UploadPane extends AnchorPane {

    /**
     * Shared by all panes and never reset: the first pane is odd, the second even, and so on.
     */
    private static int paneNumber = 1;
    private VBox root;

    public UploadPane() {
        if ((paneNumber & 1) == 0) {
            getStyleClass().add("pixel-item-indicators-even");
        } else {
            getStyleClass().add("pixel-item-indicators-odd");
        }
        paneNumber++; // stripes
        AnchorPanes.align(this, 0d);

        root = new VBox();
        root.setAlignment(Pos.CENTER_LEFT);
        AnchorPanes.align(root, 0d);
        getChildren().add(root);
    }

    public void addIndicator(UploadItem progressPane) {
        root.getChildren().add(progressPane);
    }

    public void removeIndicator(UploadItem progressPane) {
        root.getChildren().remove(progressPane);
    }

    /**
     * Counts the rows added and not yet removed.
     */
    public int count() {
        return root.getChildren().size();
    }
}
