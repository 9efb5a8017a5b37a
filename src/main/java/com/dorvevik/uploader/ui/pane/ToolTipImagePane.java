/*
 * Shows a still image as a hover preview in the parent pane passed to the constructor. On show,
 * the base class first adds a new ImageView. The file is then loaded to fit within 1000 by 1000
 * with its ratio kept, scaled by the size factor, and given a quarter turn when the media's
 * orientation code is 6 or 8. setSizeProperty must be called before show, which reads it. hide
 * drops the image before the base class discards the view.
 */
package com.dorvevik.uploader.ui.pane;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.media.ImageMedia;

import java.net.MalformedURLException;
import java.util.logging.Level;

import javafx.beans.property.DoubleProperty;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.transform.Rotate;

public class ToolTipImagePane extends ToolTipPane {

    /**
     * Bound for both sides of the decoded image: with the ratio kept, a 4000 by 3000 file loads as
     * 1000 by 750.
     */
    private static final int IMAGE_SIZE = 1000;
    private Image image;
    private DoubleProperty sizeProperty;

    private ImageMedia media;

    public ToolTipImagePane(ImageMedia media, Pane parent) {
        super(media.file(), parent);
        this.media = media;
    }

    public void setSizeProperty(DoubleProperty sizeProperty) {
        this.sizeProperty = sizeProperty;
    }

    @Override
    public void show() {
        super.show();
        try {
            // Loaded in the foreground (last argument false), so width and height are known at
            // once: a 1000 by 750 image at factor 0.5 gives w 500 and h 375.
            image = new Image(file.toURI().toURL().toExternalForm(), IMAGE_SIZE, IMAGE_SIZE, true, false);
            double w = image.getWidth() * sizeProperty.get();
            double h = image.getHeight() * sizeProperty.get();
            Rotate rotation = new Rotate();
            switch (media.getOrientationPicture()) {
                case 6:
                    rotation.setPivotX(0);
                    rotation.setPivotY(0);
                    rotation.setAngle(90);
                    // A 90 degree turn about the top-left corner moves the view to x from -h to 0,
                    // so a layoutX of h brings it back to start at 0.
                    imageView.getTransforms().add(rotation);
                    imageView.setLayoutX(h);
                    break;
                case 8:
                    rotation = new Rotate();
                    rotation.setPivotX(0);
                    rotation.setPivotY(0);
                    rotation.setAngle(-90);
                    imageView.getTransforms().add(rotation);
                    // A -90 degree turn moves the view to y from -w to 0, so a layoutY of w brings
                    // it back.
                    imageView.setLayoutY(w);
                    break;
                default:
                    break;
            }
            // Fit size uses the unturned w and h, and the rotation then swaps how they appear on
            // screen.
            imageView.setFitWidth(w);
            imageView.setFitHeight(h);
            imageView.setImage(image);
        } catch (MalformedURLException e) {
            PixelConfig.logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    @Override
    public void hide() {
        // Cleared before super.hide, which sets imageView to null.
        image = null;
        imageView.setImage(null);
        super.hide();
    }
}
