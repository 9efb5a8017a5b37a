/*
 * Tree view that expands upward to 120 pixels with a fade-in and collapses to zero height with a
 * fade-out. Height is animated through a WritableValue that sets preferred height and layoutY
 * together against bottomEdge. show resets that edge and turns visibility on, which triggers the
 * expand. hide zeroes the edge, shrinks and fades the tree, then hides it.
 */
package com.dorvevik.uploader.ui.control;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.WritableValue;
import javafx.geometry.Insets;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.util.Duration;

public class FolderTreeView extends TreeView {

    private static final double HEIGHT_DEFAULT = 120;
    private WritableValue<Double> writableHeight;
    private double bottomEdge;

    public FolderTreeView(TreeItem<String> rootPath) {
        super(rootPath);
        init();
    }

    private void init(){
        getSelectionModel().getSelectedItem();
        // A -1 top padding pulls the content up by one pixel.
        Insets insets = new Insets(-1,0,0,0);
        setPadding(insets);

        bottomEdge = HEIGHT_DEFAULT;
        setLayoutY(bottomEdge);
        setPrefHeight(0d);
        // Animatable height that keeps the bottom edge in place
        writableHeight = new WritableValue<Double>() {
            @Override
            public Double getValue() {
                return getHeight();
            }
            @Override
            public void setValue(Double value) {
                setLayoutY(bottomEdge - value);
                setPrefHeight(value);
            }
        };

        visibleProperty().addListener((observable, oldValue, newValue) -> {
            // Because this class extends the raw TreeView type, the listener's value is an Object,
            // hence the Boolean cast.
            if((Boolean) newValue){
                toFront();
                FadeTransition fadeOn = new FadeTransition(new Duration(500),this);
                fadeOn.setFromValue(0);
                fadeOn.setToValue(1);

                Timeline timeline = new Timeline();
                timeline.getKeyFrames().addAll(
                        new KeyFrame(Duration.millis(200), new KeyValue(writableHeight, HEIGHT_DEFAULT, Interpolator.EASE_OUT))
                );

                fadeOn.play();
                timeline.play();
            }
        });
    }

    public void show(){
        // hide leaves the edge at 0, so each show puts the bottom edge back at 120
        bottomEdge = HEIGHT_DEFAULT;
        setVisible(true);
    }

    public void hide(){
        bottomEdge = 0d;
        FadeTransition fadeOff = new FadeTransition(new Duration(200),this);
        fadeOff.setFromValue(1);
        fadeOff.setToValue(0);

        // bottomEdge has just been set to 0, so the target height here is 0 and layoutY equals
        // minus the current height during the shrink.
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(200), new KeyValue(writableHeight, bottomEdge)));
        timeline.setOnFinished(e -> Platform.runLater(() -> setVisible(false)));

        fadeOff.play();
        timeline.play();
        getSelectionModel().clearSelection();
    }

}
