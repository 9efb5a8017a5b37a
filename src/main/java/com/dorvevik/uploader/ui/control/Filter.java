package com.dorvevik.uploader.ui.control;

import javafx.scene.Node;
import javafx.scene.layout.FlowPane;

/**
 * Removable tag that deletes itself from a FlowPane parent when its close action fires.
 */
public class Filter extends Span {

    private String name;

    public Filter(String name) {
        super(name);
        this.name = name;
        setOnClose((event) -> {
            Node n = getParent();
            // Outside a FlowPane the close event is left unconsumed and the tag stays.
            if(n instanceof FlowPane){
                ((FlowPane) n).getChildren().remove(this);
                event.consume();
            }
        });

        addStyleClass("filter");
    }

}
