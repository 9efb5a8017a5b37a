/*
 * Removable filter chip. Closing it removes it from its parent and consumes the close event only
 * when that parent is a FlowPane; otherwise it stays.
 */
package com.dorvevik.uploader.ui.control;

import javafx.scene.Node;
import javafx.scene.layout.FlowPane;

public class Filter extends Span {

    private String name;

    public Filter(String name) {
        super(name);
        this.name = name;
        setOnClose((event) -> {
            Node parent = getParent();
            if(parent instanceof FlowPane){
                ((FlowPane) parent).getChildren().remove(this);
                event.consume();
            }
        });

        addStyleClass("filter");
    }

}
