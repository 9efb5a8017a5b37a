/*
 * Full-window overlay that shows a web page inside the window's root pane and blocks the rest of
 * the window until it is hidden. The constructor disables the siblings under the BorderPane that
 * holds rootPane, attaches itself to rootPane and loads the URL into a WebView. Link clicks are
 * rerouted to the system browser. closeWindow undoes those steps: it re-enables the siblings and
 * detaches the overlay. The Hide button calls it, and key presses reach the EscapeWindowEvent
 * handler through the key filter.
 */
package com.dorvevik.uploader.ui;

import com.dorvevik.uploader.behavior.EscapeWindowEvent;
import com.dorvevik.uploader.configuration.PixelConfig;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;

import javafx.concurrent.Worker;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Separator;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

public class ReleaseNote extends AnchorPane implements EscapeWindowEvent  {

    private AnchorPane rootPane;

    public ReleaseNote(AnchorPane rootPane, URL url) {
        this.rootPane = rootPane;
        ((BorderPane) rootPane.getParent()).getChildren().forEach(c -> c.setDisable(true));
        rootPane.setDisable(false);
        rootPane.getChildren().add(this);
        addEventFilter(KeyEvent.KEY_PRESSED, this);
        // Consuming the request in the filter stage keeps any context menu from opening over the
        // overlay.
        addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            event.consume();
        });

        getStyleClass().add("web-view-whats-new");
        AnchorPanes.align(this, 0d);

        //WebView
        final WebView browser = new WebView();
        browser.contextMenuEnabledProperty().set(false);
        WebEngine webEngine = browser.getEngine();
        webEngine.load(url.toString());
        // Open links from the loaded page in the system browser
        webEngine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                Document doc = webEngine.getDocument();
                NodeList nodeList = doc.getElementsByTagName("a");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    EventTarget eventTarget = (EventTarget) nodeList.item(i);
                    // Each anchor present when the load succeeds gets this handler. The href opens
                    // in the desktop browser and failures are logged at INFO. preventDefault keeps
                    // the WebView from navigating away itself.
                    eventTarget.addEventListener("click", (evt) -> {
                        HTMLAnchorElement anchorElement = (HTMLAnchorElement) evt.getCurrentTarget();
                        String href = anchorElement.getHref();
                        try {
                            Desktop.getDesktop().browse(new URI(href));
                        } catch (IOException | URISyntaxException e) {
                            PixelConfig.logger.log(Level.INFO, e.getMessage(), e);
                        }
                        evt.preventDefault();
                    }, false);
                }
            }
        });

        //BrowserPane
        final BorderPane browserPane = new BorderPane();
        browserPane.setCenter(browser);
        AnchorPanes.align(browserPane, 0d);
        getChildren().add(browserPane);

        //TOP
        Button btnCancel = new Button("Hide");
        btnCancel.getStyleClass().add("button-sys-message");
        btnCancel.setOnAction(e -> closeWindow());

        HBox hbox = new HBox();
        hbox.setAlignment(Pos.TOP_RIGHT);
        hbox.getChildren().add(btnCancel);

        Separator separator = new Separator(Orientation.HORIZONTAL);
        separator.getStyleClass().add("separator-sys-message");

        VBox vbox = new VBox();
        vbox.setAlignment(Pos.TOP_CENTER);
        vbox.getChildren().add(hbox);

        browserPane.setTop(vbox);
    }

    @Override
    public void closeWindow() {
        ((BorderPane) rootPane.getParent()).getChildren().forEach(c -> c.setDisable(false));
        setVisible(false);
        rootPane.getChildren().remove(this);
    }

}
