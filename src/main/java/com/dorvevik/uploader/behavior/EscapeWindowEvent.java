/*
 * Key handler mixin: an implementer supplies closeWindow, and the default handle calls it only for
 * the Escape key and ignores every other key.
 */
package com.dorvevik.uploader.behavior;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public interface EscapeWindowEvent extends EventHandler<KeyEvent> {

    @Override
    default void handle(KeyEvent event){
        if (event.getCode() == KeyCode.ESCAPE) {
            closeWindow();
        }
    }

    void closeWindow();
}
