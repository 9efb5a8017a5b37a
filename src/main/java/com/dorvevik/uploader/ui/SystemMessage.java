/*
 * Undecorated, application-modal message window that shows text with a Close button and can be
 * dragged by its body. The constructor picks an owner, falling back to PixelConfig.mainStage, and
 * sizes the scene from the message's width. It then either centres the window on the owner and
 * copies the owner's stylesheets or, with no owner at all, loads /message-modal.css. closeWindow
 * simply closes the stage.
 */
package com.dorvevik.uploader.ui;

import com.dorvevik.uploader.behavior.EscapeWindowEvent;
import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.util.Delta;

import java.util.Objects;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class SystemMessage extends Stage implements EscapeWindowEvent {

    private static final int WIDTH_DEFAULT = 500;
    private static final int HEIGHT_DEFAULT = 200;

    public SystemMessage(Stage owner, String msg) {
        // If mainStage is also null, owner stays null and the else branch below supplies the
        // styles instead.
        owner = Objects.isNull(owner) ? PixelConfig.mainStage : owner;

        setResizable(false);
        // Modality and style must be set before the stage is first shown; JavaFX throws
        // IllegalStateException afterwards.
        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.TRANSPARENT);

        Label label = new Label(msg);
        label.getStyleClass().add("label-sys-message");
        label.setWrapText(true);
        label.setAlignment(Pos.CENTER_LEFT);

        BorderPane borderPane = new BorderPane();
        borderPane.getStyleClass().clear();
        borderPane.getStyleClass().add("root-sys-message");
        borderPane.setCenter(label);
        borderPane.addEventFilter(KeyEvent.KEY_PRESSED, this);

        //BOTTOM
        Button button = new Button("Close");
        button.getStyleClass().add("button-sys-message");
        button.setOnAction(e -> closeWindow());

        HBox hbox = new HBox();
        hbox.setAlignment(Pos.TOP_RIGHT);
        hbox.getChildren().add(button);

        Separator separator = new Separator(Orientation.HORIZONTAL);
        separator.getStyleClass().add("separator-sys-message");

        VBox vbox = new VBox();
        vbox.setAlignment(Pos.TOP_CENTER);
        vbox.getChildren().add(separator);
        vbox.getChildren().add(hbox);

        borderPane.setBottom(vbox);

        //Text
        Text text = new Text(msg);
        text.snapshot(null, null);
        // Width is the unwrapped message measured in the Text's default font, never below 500: a
        // 300-pixel line gives 500 and a 700-pixel line gives 700. Height is always 200.
        int width = (int) text.getLayoutBounds().getWidth();
        if (width < WIDTH_DEFAULT) width = WIDTH_DEFAULT;
        int height = HEIGHT_DEFAULT;

        //STYLES
        if (owner != null) {
            initOwner(owner);
            borderPane.getStylesheets().addAll(owner.getScene().getStylesheets());
            // This centres the window on the owner. For example, an owner at x 100 and 800 wide
            // with a 500-wide window gives 100 + (400 - 250) = 250. width / 2 is integer division,
            // so odd widths round down.
            setX(owner.getX() + (owner.getWidth() / 2 - width / 2));
            setY(owner.getY() + (owner.getHeight() / 2 - height / 2));
        } else {
            borderPane.getStylesheets().add(getClass().getResource("/message-modal.css").toExternalForm());
        }

        final Delta dragDelta = new Delta();
        borderPane.setOnMousePressed(mouseEvent -> {
            // The offset from the pointer to the window's corner is recorded on press and
            // reapplied on each drag, so the window follows the cursor without jumping.
            dragDelta.x = getX() - mouseEvent.getScreenX();
            dragDelta.y = getY() - mouseEvent.getScreenY();
        });

        borderPane.setOnMouseDragged(mouseEvent -> {
            setX(mouseEvent.getScreenX() + dragDelta.x);
            setY(mouseEvent.getScreenY() + dragDelta.y);
        });

        setTitle("MessageBox");
        Scene scene = new Scene(borderPane, width, height);
        scene.setFill(Color.TRANSPARENT);
        setScene(scene);
    }

    @Override
    public void closeWindow() {
        close();
    }

}
