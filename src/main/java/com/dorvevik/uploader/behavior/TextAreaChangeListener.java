/*
 * Copies one text value into a group of text areas: on each change, every added area whose text
 * differs is set to the new string. The copy-on-write list lets areas be added or removed while a
 * change is being applied.
 */
package com.dorvevik.uploader.behavior;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.WeakListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextArea;

public class TextAreaChangeListener implements ChangeListener<String>, WeakListener {

    private final List<TextArea> items = new CopyOnWriteArrayList<>();
    private final WeakReference<List<TextArea>> refItems = new WeakReference<>(items);

    public boolean add(TextArea item) {
        return Objects.requireNonNull(refItems.get()).add(item);
    }

    public boolean remove(TextArea item) {
        return Objects.requireNonNull(refItems.get()).remove(item);
    }

    @Override
    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        // The equality check skips the area that is the source of the change, because its text
        // already equals newValue; a null newValue throws.
        Objects.requireNonNull(refItems.get())
                .stream()
                .filter(ta -> !newValue.equals(ta.textProperty().get()))
                .forEach(ta -> ta.textProperty().set(newValue));
    }

    @Override
    public boolean wasGarbageCollected() {
        return refItems.get() == null;
    }
}
