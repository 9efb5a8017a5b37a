/*
 * Base for hover previews that float over a parent pane without taking part in its layout or
 * taking mouse input. show builds a new ImageView with the tooltip shadow, adds it, then adds this
 * pane to the parent. hide reverses those steps and drops the view, so subclasses can use
 * imageView only between the two calls. isShown reads a property that the caller must supply,
 * which is separate from actual visibility.
 */
package com.dorvevik.uploader.ui.pane;

import com.dorvevik.uploader.ui.statics.PixelEffects;

import java.io.File;

import javafx.beans.property.BooleanProperty;
import javafx.scene.CacheHint;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

public abstract class ToolTipPane extends AnchorPane implements ToolTip {

    private BooleanProperty showProperty;
    File file;
    Pane parent;
    ImageView imageView;

    ToolTipPane(File file, Pane parent) {
        this.file = file;
        this.parent = parent;
        initialize();
    }

    /**
     * An unmanaged pane is ignored by the parent's layout, and mouse transparency lets hover
     * events reach the nodes beneath it.
     */
    private void initialize() {
        setVisible(false);
        setManaged(false);
        setMouseTransparent(true);
        toFront();
    }

    /**
     * setShowingProperty must have been called first, because the property is read directly.
     */
    @Override
    public boolean isShown() {
        return showProperty.get();
    }

    @Override
    public boolean isShowing() {
        return isVisible();
    }

    public void setShowingProperty(final BooleanProperty booleanProperty) {
        this.showProperty = booleanProperty;
    }

    /**
     * Has an effect only while shown, because imageView exists only between show and hide.
     */
    public void setCacheable() {
        if (imageView != null) {
            imageView.setCache(true);
            imageView.setCacheHint(CacheHint.SPEED);
        }
    }

    @Override
    public void show() {
        imageView = new ImageView();
        imageView.setEffect(PixelEffects.dropShadowToolTip);
        getChildren().add(imageView);
        parent.getChildren().add(this);
        setVisible(true);
    }

    /**
     * Needs a prior show, because imageView is dereferenced here.
     */
    @Override
    public void hide() {
        setVisible(false);
        parent.getChildren().remove(this);
        getChildren().remove(imageView);
        imageView.setEffect(null);
        imageView = null;
    }
}
