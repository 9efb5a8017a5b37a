/*
 * Keeps a group of switch buttons in step: while it is registered on a boolean value, each change
 * sets every added button whose selection differs to the new value. The buttons are held in a
 * copy-on-write list, so add and remove can run while changed is iterating.
 */
package com.dorvevik.uploader.behavior;

import com.dorvevik.uploader.ui.control.SwitchButton;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.WeakListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class SwitchButtonChangeListener implements ChangeListener<Boolean>, WeakListener {

    private final List<SwitchButton> items = new CopyOnWriteArrayList<>();
    private final WeakReference<List<SwitchButton>> refItems = new WeakReference<>(items);

    public boolean add(SwitchButton item) {
        return Objects.requireNonNull(refItems.get()).add(item);
    }

    public boolean remove(SwitchButton item) {
        return Objects.requireNonNull(refItems.get()).remove(item);
    }

    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        // Buttons that already match newValue are left untouched; a null newValue throws
        // NullPointerException.
        Objects.requireNonNull(refItems.get())
                .stream()
                .filter(cb -> !newValue.equals(cb.isSelected()))
                .forEach(cb -> cb.setSelected(newValue));
    }

    @Override
    public boolean wasGarbageCollected() {
        return refItems.get() == null;
    }
}
