/*
 * Lays out notification panes in a column of 70-pixel slots that starts at y=20. Panes are
 * registered through add and remove on one static list shared by every instance, and each
 * constructor attaches its instance as a listener, so all instances react to every change. A newly
 * added pane is placed below the previous one, or hidden when a pane with the same name is already
 * listed. After a removal the remaining panes are repacked from the top.
 */
package com.dorvevik.uploader.behavior;

import com.dorvevik.uploader.ui.pane.NotificationPane;

import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;

public class NotificationPaneChangeListener implements ListChangeListener<Node> {

    private static final double HEIGHT_DEFAULT = 70.d;
    private static final double Y_DEFAULT = 20.d;

    /**
     * Static, so it is shared by all instances; each new instance adds one more listener to it.
     */
    private static final ObservableList<NotificationPane> refItems = FXCollections.observableArrayList();

    public NotificationPaneChangeListener() {
        refItems.addListener(this);
    }

    public synchronized boolean add(NotificationPane item) {
        return refItems.add(item);
    }

    public synchronized boolean remove(NotificationPane item) {
        return refItems.remove(item);
    }


    @Override
    public synchronized void onChanged(Change<? extends Node> c) {
        if (Objects.nonNull(c)) {
            while (c.next()) {
                if (c.wasAdded()) {
                    // In each added run, only the last pane is positioned or hidden.
                    NotificationPane np = (NotificationPane) c.getAddedSubList().get(c.getAddedSubList().size() - 1);

                    if (!isShowingTheSame(np)) {
                        if (refItems.size() > 1) {
                            // Puts the new pane one 70-pixel slot below the one before it. If the
                            // result is not on the 20 + n*70 grid, it uses 20 + (count - 1) * 70
                            // instead, e.g. 160 for a third pane.
                            double y = refItems.get(refItems.size() - 2).getLayoutY() + HEIGHT_DEFAULT;

                            if (((y - Y_DEFAULT) % HEIGHT_DEFAULT) != 0.d) {
                                y = Y_DEFAULT + ((refItems.size() - 1) * HEIGHT_DEFAULT);
                            }

                            np.setLayoutY(y);
                        } else {
                            np.setLayoutY(Y_DEFAULT);
                        }

                        np.setVisible(true);
                    } else {
                        np.hide();
                    }
                }
                if (c.wasRemoved()) {
                    // Repacks from the top, so three remaining panes sit at 20, 90 and 160.
                    double y2 = Y_DEFAULT;
                    for (int i = 0; i < refItems.size(); i++) {
                        NotificationPane n = refItems.get(i);

                        if (i > 0) {
                            y2 += HEIGHT_DEFAULT;
                        }

                        n.setLayoutY(y2);
                    }
                }
            }
        }
    }

    private boolean isShowingTheSame(NotificationPane np) {
        // With one pane or none there is nothing to compare against; otherwise a match needs an
        // equal name on a different object.
        if (refItems.size() > 1) {
            for (NotificationPane ni : refItems) {
                if (ni.getName().equals(np.getName()) && ni != np) {
                    return true;
                }
            }
        }
        return false;
    }
}
