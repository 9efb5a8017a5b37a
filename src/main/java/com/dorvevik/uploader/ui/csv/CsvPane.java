/*
 * Base overlay that, when constructed, disables every child of the BorderPane holding the given
 * root pane, re-enables the root pane and places itself inside it, stretched to all four edges.
 * Its own BorderPane has a separator plus Cancel and action buttons at the bottom; subclasses
 * reach the action button, the border pane and the shared ItemsContainer through getters.
 * closeWindow undoes the disabling, detaches the overlay and hides it. Cell wraps one string and
 * Row holds a mutable list of cells.
 */
package com.dorvevik.uploader.ui.csv;

import com.dorvevik.uploader.behavior.EscapeWindowEvent;
import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.service.container.ItemsContainer;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Separator;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public abstract class CsvPane extends AnchorPane implements EscapeWindowEvent {
    /**
     * Accent color shared by every instance.
     */
    static final Color sbColor = Color.web("#3b9dff");

    static PixelConfig config = PixelConfig.getInstance();
    private ItemsContainer itemContainer = ItemsContainer.getInstance();
    private Button btnAction;
    private AnchorPane rootPane;
    private BorderPane pane;

    /**
     * rootPane must already have a BorderPane parent: any other parent type throws
     * ClassCastException, and no parent throws NullPointerException.
     */
    public CsvPane(AnchorPane rootPane, String btnActionName) {
        this.rootPane = rootPane;

        // Disable the surrounding layout while this pane is shown
        ((BorderPane) rootPane.getParent()).getChildren().forEach(c -> c.setDisable(true));
        // rootPane is itself a child of that BorderPane, so the loop above disabled it too;
        // re-enabling it lets this overlay receive input.
        rootPane.setDisable(false);
        rootPane.getChildren().add(this);

        getStyleClass().add("root-csv-pane");

        // These are AnchorPane's static anchors; zero on every side makes this overlay fill
        // rootPane.
        setRightAnchor(this, 0d);
        setLeftAnchor(this, 0d);
        setTopAnchor(this, 0d);
        setBottomAnchor(this, 0d);

        pane = new BorderPane();
        // The same anchors, applied to the inner border pane inside this overlay.
        setRightAnchor(pane, 0d);
        setLeftAnchor(pane, 0d);
        setTopAnchor(pane, 0d);
        setBottomAnchor(pane, 0d);
        getChildren().add(pane);

        // No handler is set here; callers attach one through getBtnAction().
        btnAction = new Button(btnActionName);
        btnAction.getStyleClass().add("button-sys-message");

        final Button btnCancel = new Button("Cancel");
        btnCancel.getStyleClass().add("button-sys-message");
        btnCancel.setOnAction(event -> closeWindow());

        final HBox hbox = new HBox();
        // The buttons sit right-aligned, with Cancel placed before the action button.
        hbox.setAlignment(Pos.TOP_RIGHT);
        hbox.getChildren().add(btnCancel);
        hbox.getChildren().add(btnAction);

        final Separator separator = new Separator(Orientation.HORIZONTAL);
        separator.getStyleClass().add("separator-sys-message");

        final VBox vbox = new VBox();
        vbox.setAlignment(Pos.TOP_CENTER);
        vbox.getChildren().add(separator);
        vbox.getChildren().add(hbox);

        pane.setBottom(vbox);
    }

    public AnchorPane getRootPane() {
        return rootPane;
    }

    public Button getBtnAction() {
        return btnAction;
    }

    public ItemsContainer getItemContainer() {
        return itemContainer;
    }

    public BorderPane getPane() {
        return pane;
    }

    @Override
    public void closeWindow() {
        ((BorderPane) getRootPane().getParent()).getChildren().forEach(c -> c.setDisable(false));
        getRootPane().getChildren().remove(this);
        setVisible(false);
    }

    /**
     * toString returns the raw value, so a cell displays as its text, or null if it wraps null.
     */
    class Cell {
        private final String value;

        public Cell(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    class Row {
        /**
         * getCells returns this live list, so callers add cells to it directly.
         */
        private final List<Cell> list = new ArrayList<>();
        public List<Cell> getCells() {
            return list;
        }
    }

}
