/*
 * Opens a modal, borderless, transparent window that shows one image at up to 90% of the primary
 * screen's usable area, with a close button over its top-left corner. Key presses are routed
 * through this stage's EscapeWindowEvent handler as an event filter. The button calls closeWindow.
 * The image view's fit size is bound to the scene, so it follows the window's size.
 */
package com.dorvevik.uploader.ui.pane;

import com.dorvevik.uploader.behavior.EscapeWindowEvent;
import com.dorvevik.uploader.media.ImageMedia;

import java.io.FileInputStream;
import java.io.IOException;

import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ZoomToolTip extends Stage implements EscapeWindowEvent {

    /**
     * Fractions of the screen's visual bounds: on a 1920 by 1040 usable area, the image is bounded
     * to 1728 by 936.
     */
    private float cropFactorW = 0.9f;
    private float cropFactorH = 0.9f;

    public ZoomToolTip(ImageMedia imageMedia, Stage owner) throws IOException {
        this.setTitle(imageMedia.file().getName());
        this.addEventFilter(KeyEvent.KEY_PRESSED, this);
        // Modality, style and owner can only be set before the stage is first shown, which is why
        // they are set in the constructor.
        this.initModality(Modality.APPLICATION_MODAL);
        this.initStyle(StageStyle.TRANSPARENT);
        this.initOwner(owner);
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        double w = primaryScreenBounds.getWidth() * cropFactorW;
        double h = primaryScreenBounds.getHeight() * cropFactorH;
        AnchorPane anchorPane = new AnchorPane();
        Pane pane = new Pane();
        pane.setPrefHeight(22);
        pane.setPrefWidth(22);
        Button btnClose = new Button();
        ImageView imageView = new ImageView();
        // The image is decoded to fit within w by h keeping its ratio; the file stream is closed
        // once it is read.
        Image image;
        try (FileInputStream stream = new FileInputStream(imageMedia.file())) {
            image = new Image(stream, w, h, true, true);
        }
        imageView.setImage(image);
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        // These values are later replaced by the bindings to the scene size. The scene has no
        // explicit size, so it takes its first size from the content, which is the decoded image.
        imageView.setFitWidth(image.getWidth());
        imageView.setFitHeight(image.getHeight());
        anchorPane.getChildren().add(imageView);
        anchorPane.getChildren().add(pane);
        // The pane and button are added after the image view, so they are drawn on top of it.
        anchorPane.getChildren().add(btnClose);

        Scene scene = new Scene(anchorPane);
        // The stylesheet is loaded from the root of the class path and styles the two classes set
        // below.
        scene.getStylesheets().add(getClass().getResource("/pixel.css").toExternalForm());
        imageView.fitWidthProperty().bind(scene.widthProperty());
        imageView.fitHeightProperty().bind(scene.heightProperty());
        setScene(scene);

        // The 22 by 22 pane sits at 3,3 and the button at 7.5,7.5, both over the image's top-left
        // corner.
        pane.setLayoutX(3);
        pane.setLayoutY(3);
        pane.getStyleClass().add("pixel-image-action-pane");
        btnClose.setLayoutX(7.5);
        btnClose.setLayoutY(7.5);
        btnClose.getStyleClass().add("button-close");
        btnClose.setOnAction(event -> closeWindow());
    }

    @Override
    public void closeWindow() {
        close();
    }
}
