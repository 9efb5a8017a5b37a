/*
 * Builds one row of the upload list: a progress indicator and percentage text on the left, the
 * file name in the middle, and a Cancel link on the right that appears only while the pointer is
 * over the row. The caller supplies the indicator. The text and the cancel action are wired up
 * later through bindProgressText and setServiceToCancelAction. unbindProgressText must be called
 * before the label's text is set directly, which fails while the text is bound.
 */
package com.dorvevik.uploader.ui.pane.upload;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

public class UploadItem extends BorderPane {

    private static final String STR_CANCEL = "Cancel.";
    private HBox leftRoot = new HBox();
    private ProgressIndicator leftIndicator;
    private Label leftProgress;
    private Label centerName;
    private Hyperlink rightCancel;

    public UploadItem(String name, ProgressIndicator leftIndicator) {
        this.leftIndicator = leftIndicator;
        leftProgress = new Label();
        centerName = new Label(name);
        rightCancel = new Hyperlink(STR_CANCEL);
        this.init();
    }

    private void init() {
        getStyleClass().add("borderpane-item-ftp");

        leftIndicator.setPrefSize(50, 50);
        // Negative padding is applied only in the determinate state, 19 off the bottom and 3 off
        // the left. Switching back to indeterminate restores zero padding.
        leftIndicator.indeterminateProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue)
                leftIndicator.setPadding(new Insets(0, 0, -19, -3));
            else
                leftIndicator.setPadding(new Insets(0, 0, 0, 0));
        });
        leftIndicator.getStyleClass().add("progress-indicator-ftp");
        leftProgress.getStyleClass().add("label-percentage-ftp");
        leftRoot.setAlignment(Pos.CENTER_LEFT);
        leftRoot.setSpacing(10);
        // The fixed 230 width keeps the name column starting at the same place in every row.
        leftRoot.setPrefWidth(230);
        leftRoot.setPadding(new Insets(3, 0, 1, 10));
        leftRoot.getChildren().addAll(leftIndicator, leftProgress);
        setLeft(leftRoot);
        setAlignment(leftRoot, Pos.CENTER_LEFT);

        centerName.getStyleClass().add("label-name-ftp");
        setCenter(centerName);
        setAlignment(centerName, Pos.CENTER_LEFT);

        rightCancel.setVisible(false);
        rightCancel.getStyleClass().add("hyperlink-cancel-ftp");
        setRight(rightCancel);
        setAlignment(rightCancel, Pos.CENTER_LEFT);

        // Checks that the target is the row itself: a move over a child label targets that label,
        // so the link appears only when the pointer is over the row's own area.
        addEventHandler(MouseEvent.MOUSE_MOVED, event -> {
            if (event.getTarget().equals(this)) {
                rightCancel.setVisible(true);
            }
        });

        // Hides the link again when the pointer leaves the row; exits from children do not match
        // this check.
        addEventHandler(MouseEvent.MOUSE_EXITED, event -> {
            if (event.getTarget().equals(this)) {
                rightCancel.setVisible(false);
            }
        });
    }

    public void bindProgressText(ReadOnlyStringProperty textProperty) {
        leftProgress.textProperty().bind(textProperty);
    }

    public void unbindProgressText() {
        leftProgress.textProperty().unbind();
    }

    /**
     * cancel(false) asks the task to stop without interrupting a running thread. Until this is
     * called, the link has no action.
     */
    public void setServiceToCancelAction(Task task) {
        rightCancel.setOnAction(event -> task.cancel(false));
    }
}
