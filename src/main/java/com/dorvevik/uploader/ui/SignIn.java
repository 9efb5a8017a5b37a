/*
 * Overlay with an empty background and a Close button along the bottom, shown in front of the
 * window's contents. The constructor disables the other children of rootPane's BorderPane parent,
 * adds itself to rootPane and anchors itself to all four edges. closeWindow, called from the
 * button, re-enables those children and removes the overlay.
 */
package com.dorvevik.uploader.ui;

import com.dorvevik.uploader.behavior.EscapeWindowEvent;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SignIn extends AnchorPane implements EscapeWindowEvent {

    private final int WIDTH_DEFAULT = 440;
    private final int HEIGHT_DEFAULT = 160;
    private AnchorPane rootPane;
    private TextField email;
    private TextField password;

    public SignIn(AnchorPane rootPane) {
        this.rootPane = rootPane;
        ((BorderPane) rootPane.getParent()).getChildren().forEach(c -> c.setDisable(true));
        rootPane.setDisable(false);
        rootPane.getChildren().add(this);
        addEventFilter(KeyEvent.KEY_PRESSED, this);
        // Context-menu requests are consumed here, before they reach any child.
        addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            event.consume();
        });

        AnchorPanes.align(this, 0d);

        //BackgroundPane
        getStyleClass().add("web-view-whats-new");
        final BorderPane bgPane = new BorderPane();
        AnchorPanes.align(bgPane, 0d);
        getChildren().add(bgPane);

        //BOTTOM
        Button btnCancel = new Button("Close");
        btnCancel.getStyleClass().add("button-sys-message");
        btnCancel.setOnAction(e -> closeWindow());

        HBox hbox = new HBox();
        hbox.setAlignment(Pos.TOP_RIGHT);
        hbox.getChildren().add(btnCancel);

        Separator separator = new Separator(Orientation.HORIZONTAL);
        separator.getStyleClass().add("separator-sys-message");

        VBox vbox = new VBox();
        vbox.setAlignment(Pos.TOP_CENTER);
        // The separator is added before the button row, so it forms a divider above the Close
        // button.
        vbox.getChildren().add(separator);
        vbox.getChildren().add(hbox);

        bgPane.setBottom(vbox);
    }

    @Override
    public void closeWindow() {
        ((BorderPane) rootPane.getParent()).getChildren().forEach(c -> c.setDisable(false));
        setVisible(false);
        rootPane.getChildren().remove(this);
    }

}
