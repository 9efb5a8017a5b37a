/*
 * White list panel that grows upward to 120 pixels while fading in, and shrinks to zero height
 * while fading out. A custom WritableValue drives the animation, writing preferred height and
 * layoutY together so the height changes against the bottomEdge field. show resets that edge and
 * turns visibility on, which starts the grow animation from the visibility listener. hide zeroes
 * the edge and turns visibility off once the shrink ends.
 */
package com.dorvevik.uploader.ui.control;

import com.dorvevik.uploader.ui.statics.PixelEffects;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.WritableValue;
import javafx.geometry.Insets;
import javafx.scene.control.ListView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public class FilterListView extends ListView<String> {

    private static final double HEIGHT_DEFAULT = 120;
    private WritableValue<Double> writableHeight;
    private double bottomEdge;

    public FilterListView() {
        super();
        init();
    }

    private void init(){
        // The background fill uses the same 10-pixel top inset, so the strip above the items is
        // left unpainted.
        Insets insets = new Insets(10,0,0,0);
        setPadding(insets);

        setEffect(PixelEffects.dropShadowListView);
        setBackground(new Background(new BackgroundFill(Color.rgb(255, 255, 255, 1),CornerRadii.EMPTY,insets)));
        getSelectionModel().getSelectedItem();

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
                // layoutY = bottomEdge - height: while showing with the edge at 120, a height of
                // 30 puts the top at 90, and a height of 120 puts it at 0.
                setLayoutY(bottomEdge - value);
                setPrefHeight(value);
            }
        };

        // This runs only on a real change to visible, so calling show on an already visible list
        // does not replay the animation. The height animates over 200 ms while the fade takes 500
        // ms.
        visibleProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue){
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

        // With bottomEdge at 0, a height of 60 mid-animation sets layoutY to -60. Visibility turns
        // off on a later pulse once the shrink finishes.
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(200), new KeyValue(writableHeight, 0d)));
        timeline.setOnFinished(e -> Platform.runLater(() -> setVisible(false)));

        fadeOff.play();
        timeline.play();
        getSelectionModel().clearSelection();
    }

}
