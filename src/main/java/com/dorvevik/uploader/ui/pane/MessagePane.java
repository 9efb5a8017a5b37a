/*
 * Shows a message box inside an owner pane, with a Close button. The box is at least 440 by 160
 * px, wider when the text needs it, and is centered on the owner's parent each time it becomes
 * visible. It can also be dragged. show disables the owner's other children and adds the box;
 * closeWindow re-enables those it disabled and removes the box. In single mode the constructor
 * stops early if the owner already holds a MessagePane, leaving this pane empty.
 */
package com.dorvevik.uploader.ui.pane;

import com.dorvevik.uploader.behavior.EscapeWindowEvent;
import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.ui.statics.PixelEffects;
import com.dorvevik.uploader.util.Delta;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class MessagePane<P extends Pane> extends AnchorPane implements EscapeWindowEvent {

	private final int WIDTH_DEFAULT = 440;
	private final int HEIGHT_DEFAULT = 160;
	private P owner;
	/**
	 * Siblings that were enabled when show ran; closeWindow re-enables only these.
	 */
	private final List<Node> disabled = new ArrayList<>();

	public MessagePane(P owner, String msg) {
		// Single mode by default.
		this(owner, msg, true);
	}

	public MessagePane(P owner, String msg, boolean isSingle) {
		// Any exception during construction is logged at INFO level, leaving the pane partly
		// built.
		try {
			this.owner = owner;

			// single process for the same popup window
			if (isSingle) {
				// Returning before any child is added leaves the pane empty, which show checks
				// for.
				for (Node n : owner.getChildren()) {
					if (n instanceof MessagePane) {
						return;
					}
				}
			}

			// label
			Label label = new Label(msg);
			label.getStyleClass().add("label-message");
			label.setWrapText(true);
			label.setAlignment(Pos.CENTER_LEFT);

			// button
			Button button = new Button("Close");
			button.getStyleClass().add("button-message");
			button.setOnAction(event -> {
				closeWindow();
			});

			// box-button
			HBox hbox = new HBox();
			hbox.setAlignment(Pos.TOP_RIGHT);
			hbox.getChildren().add(button);

			// separator
			Separator separator = new Separator(Orientation.HORIZONTAL);
			separator.getStyleClass().add("separator-message");

			// v-box
			VBox vbox = new VBox();
			vbox.setAlignment(Pos.TOP_CENTER);
			vbox.getChildren().add(separator);
			vbox.getChildren().add(hbox);

			// width calculation
			Text text = new Text(msg);
			text.snapshot(null, null);
			// The width is the text's width plus 20, but at least 440: text 300 px wide gives 440,
			// text 600 px wide gives 620.
			int width = (int) text.getLayoutBounds().getWidth() + 20;
			if (width < WIDTH_DEFAULT) {
				width = WIDTH_DEFAULT;
			}

			// height calculation
			int height = HEIGHT_DEFAULT;

			// border
			BorderPane borderPane = new BorderPane();
			borderPane.getStyleClass().add("message-pane");
			borderPane.setEffect(PixelEffects.dropShadowMessage);
			borderPane.setMinSize(width, height);
			borderPane.setCenter(label);
			borderPane.setBottom(vbox);
			getChildren().add(borderPane);

			// locate center
			final int finalWidth = width;
			visibleProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue) {
					// The owner's parent must be a Pane. With a parent at 0,0 sized 1000 by 800, x
					// is 500 - 220 = 280 and y is (800 - 150) / 2 - 160 = 165.
					setLayoutX(owner.getParent().getLayoutX() + (((Pane) owner.getParent()).getWidth() / 2 - finalWidth / 2));
					setLayoutY(owner.getParent().getLayoutY() + (((((Pane) owner.getParent()).getHeight() - 150) / 2) - height));
					// Moves the box above the siblings it shares the owner with.
					toFront();
				}
			});

			// add listener drag & drop
			final Delta dragDelta = new Delta();
			borderPane.setOnMousePressed(event -> {
				// Keeps the offset from the pointer at the press, so dragging moves the box
				// without jumping to the pointer.
				dragDelta.x = getLayoutX() - event.getScreenX();
				dragDelta.y = getLayoutY() - event.getScreenY();
			});
			borderPane.setOnMouseDragged(event -> {
				setLayoutX(event.getScreenX() + dragDelta.x);
				setLayoutY(event.getScreenY() + dragDelta.y);
			});

			// set visibility 
			setVisible(false);

		} catch (Exception e) {
			PixelConfig.logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	public void show() {
		// A single message left empty because one is already open in the owner is not shown.
		if (getChildren().isEmpty()) {
			return;
		}
		// Every enabled sibling is disabled before this pane is added, so only the message stays
		// usable.
		owner.getChildren().forEach((c) -> {
			if (!c.isDisable()) {
				disabled.add(c);
			}
			// Nodes that were already disabled are disabled again but not recorded, so they stay
			// disabled after closing.
			c.setDisable(true);
		});
		// Added before it is made visible, so toFront in the visibility listener acts within the
		// owner.
		owner.getChildren().add(this);
		setVisible(true);
	}

	/**
	 * Run by the Close button; also the EscapeWindowEvent method.
	 */
	@Override
	public void closeWindow() {
		// Only the children that show disabled are re-enabled.
		disabled.forEach((c) -> {
			c.setDisable(false);
		});
		owner.getChildren().remove(this);
		// Hiding the pane resets it, so a later show fires the centering listener again.
		setVisible(false);
	}
}
