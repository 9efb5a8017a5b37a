/*
 * Builds the editor for one agency's FTP settings, with every field and switch bound both ways to
 * the given AgencyConfig, so edits land in the config at once. A collapsible TitledPane holds
 * address, user, password, path and connection count. A colored bar on the left shows the enabled
 * state, and a double-click on it toggles that state. The "..." button runs a folder-listing task
 * on a daemon thread and fills a tree; selecting a node rebuilds the path, and double-clicking it
 * lists that folder's subfolders. Double-clicking the title opens an inline name field that Enter
 * or focus loss commits.
 */
package com.dorvevik.uploader.ui.pane;

import com.dorvevik.uploader.configuration.AgencyConfig;
import com.dorvevik.uploader.service.ftp.TaskFtpFoldersList;
import com.dorvevik.uploader.ui.AnchorPanes;
import com.dorvevik.uploader.ui.control.FolderTreeView;
import com.dorvevik.uploader.ui.control.SwitchButton;
import com.dorvevik.uploader.ui.statics.PixelKeyCombination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;

public class AgencyPane extends AnchorPane {

	private TitledPane titledPane;
	private TextField inputName;
	private TextField ftpAddress;
	private TextField user;
	private PasswordField password;
	private TextField ftpPath;
	private Button btnSelectPath;
	private SwitchButton buttonEnable;
	private SwitchButton buttonSecure;
	private SwitchButton buttonSFTP;
	/**
	 * Holds the strings "1" to "9"; its prompt text mirrors the config value, and a selection
	 * writes back to it.
	 */
	private ComboBox ftpConnections;
	private Button buttonDelete;
	private Color color;
	private FolderTreeView listFolders;
	private AgencyConfig agencyConfig;
	/**
	 * Text put back into ftpPath whenever that field is emptied; it is only ever set to "/" in
	 * this class.
	 */
	private String fullPath;

	public AgencyPane(AgencyConfig agencyConfig) {
		this.agencyConfig = agencyConfig;
		// Read once here and used for the three switches and the left bar.
		color = agencyConfig.getColor();

		// initialize elements
		inputName = new TextField();
		inputName.getStyleClass().add("text-field-agency");
		// Anchored over the title bar of the titled pane, and added after it, so renaming appears
		// in place.
		setTopAnchor(inputName, 2.0);
		setLeftAnchor(inputName, 7.0);
		setRightAnchor(inputName, 44.0);

		ftpAddress = new TextField();
		ftpAddress.setPromptText("FTP Address:");
		ftpAddress.getStyleClass().add("text-field-agencies");

		user = new TextField();
		user.setPromptText("User:");
		user.getStyleClass().add("text-field-agencies");

		password = new PasswordField();
		password.setPromptText("Password:");
		password.getStyleClass().add("text-field-agencies");
		// copy the password to the clipboard on Cmd+C / Ctrl+C
		password.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if (PixelKeyCombination.keyCombinationCommandC.match(event) || PixelKeyCombination.keyCombinationControlC.match(event)) {
				final Clipboard clipboard = Clipboard.getSystemClipboard();
				final ClipboardContent content = new ClipboardContent();
				content.putString(password.getText());
				clipboard.setContent(content);
				// Consuming stops the key press from reaching other handlers once the password has
				// been copied.
				event.consume();
			}
		});

		ftpPath = new TextField();
		ftpPath.setPromptText("Default path: /");
		ftpPath.getStyleClass().add("text-field-agencies");
		fullPath = "/";
		BorderPane ftpPathGroup = new BorderPane();
		btnSelectPath = new Button("...");
		btnSelectPath.getStyleClass().add("button-select");
		ftpPathGroup.setCenter(ftpPath);
		ftpPathGroup.setRight(btnSelectPath);

		// FTP Folders
		TreeItem<String> rootPath = new TreeItem("/");
		rootPath.setExpanded(true);
		listFolders = new FolderTreeView(rootPath);
		// Kept hidden until the "..." button is used, although the tree already sits at the bottom
		// of the path group.
		listFolders.setVisible(false);
		ftpPathGroup.setBottom(listFolders);

		ftpConnections = new ComboBox();
		ftpConnections.setVisibleRowCount(4);
		ftpConnections.getItems().addAll("1", "2", "3", "4", "5", "6", "7", "8", "9");

		// button close
		buttonDelete = new Button("X");
		setTopAnchor(buttonDelete, 3.0);
		setRightAnchor(buttonDelete, 10.0);
		buttonDelete.getStyleClass().add("button-x");
		buttonDelete.setVisible(false);

		// button enabled/disabled
		buttonEnable = new SwitchButton(25);
		buttonEnable.setText("Enable");
		buttonEnable.setGraphicColor(color);
		buttonEnable.setContentDisplay(ContentDisplay.RIGHT);
		buttonSecure = new SwitchButton(25);
		buttonSecure.setText("TLS connection");
		buttonSecure.setGraphicColor(color);
		buttonSecure.setContentDisplay(ContentDisplay.RIGHT);
		buttonSFTP = new SwitchButton(25);
		buttonSFTP.setText("SFTP");
		buttonSFTP.setGraphicColor(color);
		buttonSFTP.setContentDisplay(ContentDisplay.RIGHT);

		// block color
		Path path = new Path();
		// A vertical segment from y 5 to y 27, stroked 10 px wide, draws the colored bar.
		path.getElements().addAll(new MoveTo(0, 5), new LineTo(0, 27));
		path.setStrokeWidth(10);
		path.setStroke(color);
		// The binding overrides the stroke set just above: the bar shows the agency color while
		// enabled and a white at 10% opacity otherwise.
		path.strokeProperty().bind(Bindings.when(agencyConfig.getEnableProperty()).then(color).otherwise(new Color(1, 1, 1, 0.1)));
		path.setLayoutX(-1);

		// agency panel pane
		VBox box = new VBox();
		box.setSpacing(4);
		box.setPadding(new Insets(6, 14, 6, 14));
		box.getChildren().add(ftpAddress);
		box.getChildren().add(user);
		box.getChildren().add(password);
		box.getChildren().add(ftpPathGroup);
		box.getChildren().add(ftpConnections);
		HBox controls = new HBox();
		box.getChildren().add(controls);
		controls.getChildren().add(buttonEnable);
		controls.getChildren().add(separator());
		controls.getChildren().add(buttonSecure);
		controls.getChildren().add(separator());
		controls.getChildren().add(buttonSFTP);

		// agency pane
		titledPane = new TitledPane();
		titledPane.setContent(box);
		titledPane.setExpanded(false);
		titledPane.setAnimated(false);
		// Sets the initial title before the bindings below, and keeps the name field hidden.
		setTitledPane(agencyConfig.getTitle());
		AnchorPanes.align(titledPane, 0.0);

		// Later children are drawn on top, so the name field and the bar sit above the titled
		// pane.
		getChildren().add(titledPane);
		getChildren().add(buttonDelete);
		getChildren().add(inputName);
		getChildren().add(path);

		// binding columns values
		Bindings.bindBidirectional(titledPane.textProperty(), agencyConfig.getTitleProperty());
		Bindings.bindBidirectional(ftpAddress.textProperty(), agencyConfig.getFtpAddressProperty());
		Bindings.bindBidirectional(user.textProperty(), agencyConfig.getUserNameProperty());
		Bindings.bindBidirectional(password.textProperty(), agencyConfig.getPasswordProperty());
		Bindings.bindBidirectional(ftpPath.textProperty(), agencyConfig.getFtpPathProperty());
		ftpConnections.promptTextProperty().bind(agencyConfig.getFtpConnectionsProperty());
		Bindings.bindBidirectional(buttonEnable.selectedProperty(), agencyConfig.getEnableProperty());
		Bindings.bindBidirectional(buttonSecure.selectedProperty(), agencyConfig.getSecureProperty());
		Bindings.bindBidirectional(buttonSFTP.selectedProperty(), agencyConfig.getSFTPProperty());

		// A cleared selection gives null, which is passed on to the config unchanged.
		ftpConnections.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			agencyConfig.setFtpConnections((String) newValue);
		});

		// button enabled/disabled (active when double click on the square of color area)
		path.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
			if (event.getClickCount() == 2) {
				// Because the switch is bound to the enable property, this also updates the config
				// and the bar color.
				buttonEnable.setSelected(!buttonEnable.isSelected());
				event.consume();
			}
		});
		// button enabled/disabled (enabled style when button is at true status)
		buttonEnable.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				titledPane.getStyleClass().add("titled-pane-enabled");
			} else {
				titledPane.getStyleClass().remove("titled-pane-enabled");
			}
		});
		// The listener fires only on a change, so a pane that starts enabled needs its style class
		// added here.
		if (buttonEnable.isSelected()) {
			titledPane.getStyleClass().add("titled-pane-enabled");
		}

		// clear FTP path
		ftpPath.lengthProperty().addListener((observable, oldValue, newValue) -> {
			// Refilling the field from inside the length listener fires it again with length 1,
			// which does nothing, so there is no loop.
			if (newValue.intValue() == 0) {
				ftpPath.setText(fullPath);
			}
		});

		// button to list the ftp folders
		ProgressIndicatorPane ps = new ProgressIndicatorPane();
		ps.setSize(30, 30);
		btnSelectPath.setOnAction(event -> {

			// Centers the 30 px indicator roughly: with a pane 400 px wide it goes to x 175, y
			// 190.
			ps.setPos(getWidth() / 2 - 25, 190);
			// A second click while the tree is shown hides it, and the indicator with it.
			if (listFolders.isVisible()) {
				removeChild(ps);
				listFolders.hide();
			} else {
				// show progress
				ps.setVisible(true);
				addChild(ps);

				// list files
				TaskFtpFoldersList foldersList = new TaskFtpFoldersList(agencyConfig, null);

				// put the task to a new thread
				ExecutorService es = Executors.newSingleThreadExecutor(r -> {
					Thread t = new Thread(r);
					t.setDaemon(true);
					return t;
				});
				es.submit(foldersList);
				es.shutdown();

				// refresh folder tree and remove progress
				foldersList.setOnSucceeded(workerEvent -> {
					// Clearing first replaces the previous listing instead of adding to it.
					rootPath.getChildren().clear();
					removeChild(ps);
					for (int i = 0; i < foldersList.getValue().size(); i++) {
						rootPath.getChildren().add(new TreeItem(foldersList.getValue().get(i)));
					}
				});
				// removed progress, when the task was cancel
				foldersList.setOnCancelled(workerEvent -> {
					removeChild(ps);
				});
				// removed progress, when the task failed
				foldersList.setOnFailed(workerEvent -> {
					removeChild(ps);
				});
				// The tree is shown at once, while the listing is still loading.
				listFolders.show();
			}
		});

		// set ftp path from the selected folder
		listFolders.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// Each setText below also writes to the config, because ftpPath is bound to it. For
			// example, selecting "b" under "a" under "/" collects ["a"], giving "/" then "/a/"
			// then "/a/b".
			TreeItem<String> selectedValue = (TreeItem<String>) newValue;
			String msg1 = "Can't log on server.";
			String msg2 = "Wrong ftp settings.";
			// The selection is null when it is cleared, for example when a listing replaces the
			// children. Nodes holding either error text are skipped.
			if (selectedValue != null && !selectedValue.getValue().equals(msg1) && !selectedValue.getValue().equals(msg2)) {
				if (selectedValue.getValue().equals("/")) {
					ftpPath.setText("/");
				} else {
					ftpPath.setText("/");
					ArrayList<String> reverse = new ArrayList<>();
					TreeItem<String> parent = selectedValue.getParent();
					// The climb stops at the tree root or at a node valued "/", so the root never
					// becomes part of the path.
					while (parent != null && !parent.getValue().equals("/")) {
						reverse.add(parent.getValue());
						parent = parent.getParent();
					}
					// Ancestors were collected nearest-first; reversing them puts the outermost
					// folder first.
					Collections.reverse(reverse);
					for (int i = 0; i < reverse.size(); i++) {
						ftpPath.setText(ftpPath.getText() + reverse.get(i) + "/");
					}
					ftpPath.setText(ftpPath.getText() + selectedValue.getValue());
				}
			}
		});

		// load subfolders (double click on tree view)
		listFolders.setOnMouseClicked(event -> {
			// The first click of a double-click has already run the selection listener, so ftpPath
			// holds this node's path when the listing task is built.
			TreeItem<String> selectedItem = (TreeItem<String>) listFolders.getSelectionModel().getSelectedItem();
			if (event.getClickCount() > 1 && selectedItem != null) {
				String msg1 = "Can't log on server.";
				String msg2 = "Wrong ftp settings.";
				// The same texts as in the selection listener: an error text is never listed.
				if (!selectedItem.getValue().equals(msg1) && !selectedItem.getValue().equals(msg2)) {

					selectedItem.setExpanded(true);

					TaskFtpFoldersList foldersList = new TaskFtpFoldersList(agencyConfig, ftpPath.getText());

					// put the task to a new thread
					ExecutorService es = Executors.newSingleThreadExecutor(r -> {
						Thread t = new Thread(r);
						t.setDaemon(true);
						return t;
					});
					es.submit(foldersList);
					es.shutdown();

					// update folder list
					foldersList.setOnSucceeded(workerEvent -> {
						// No progress indicator or failure handler is used here; on failure the
						// node keeps its old children.
						selectedItem.getChildren().clear();
						for (int i = 0; i < foldersList.getValue().size(); i++) {
							selectedItem.getChildren().add(new TreeItem(foldersList.getValue().get(i)));
						}
					});

					listFolders.show();
				}
			}
			// Every click is consumed, single clicks included.
			event.consume();
		});

		// input name when enter is pressed
		inputName.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode() == KeyCode.ENTER) {
				// The title is bound to the config, so this saves the new name.
				titledPane.setText(inputName.getText());
				inputName.setVisible(false);
			}
		});
		// input name when escape is pressed
		inputName.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode() == KeyCode.ESCAPE) {
				// Restoring the old text first means the focus loss caused by hiding commits the
				// old name.
				inputName.setText(titledPane.getText());
				inputName.setVisible(false);
			}
		});
		// input name when focus is lost
		inputName.focusedProperty().addListener((observable, oldValue, newValue) -> {
			// Losing focus commits the name like Enter; Escape first puts the old name back into
			// the field, so the focus loss its hiding causes keeps the old name.
			if (!newValue) {
				titledPane.setText(inputName.getText());
				inputName.setVisible(false);
			}
		});

		// input name opens when the double click is on label name
		titledPane.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
			// Consuming in the filter keeps a double press from reaching the titled pane's own
			// handlers.
			if (event.getClickCount() > 1) {
				event.consume();
				// A press on the header, or on a node inside it, carries the style class "title"
				// on itself or its parent. Only those presses open the name field.
				Node n = (Node) event.getTarget();
				List<String> l = new ArrayList<>(n.getStyleClass());
				l.addAll(n.getParent().getStyleClass());
				boolean isTitle = false;
				for (String s : l) {
					if (s.equals("title")) {
						isTitle = true;
					}
				}
				if (isTitle) {
					inputName.setText(titledPane.getText());
					inputName.setVisible(true);
					// Focus is needed so that a later focus loss commits the name.
					inputName.requestFocus();
				}
			}
		});

		// show delete button while the mouse is over the pane
		addEventFilter(MouseEvent.MOUSE_MOVED, event -> {
			buttonDelete.setVisible(true);
		});
		addEventFilter(MouseEvent.MOUSE_EXITED, event -> {
			buttonDelete.setVisible(false);
		});
	}

	private Label separator() {
		Label l = new Label("  |  ");
		l.setTextFill(Color.valueOf("#999999"));
		return l;
	}

	/**
	 * Removing a node that is not a child changes nothing, so this is also used when the indicator
	 * is absent.
	 */
	private void removeChild(Node child) {
		getChildren().remove(child);
	}

	private void addChild(Node child) {
		// JavaFX rejects adding the same node twice to one parent, so the check is made first.
		if (!getChildren().contains(child)) {
			getChildren().add(child);
		}
	}

	public Color getColor() {
		return color;
	}

	public Button getButtonDelete() {
		return buttonDelete;
	}

	public AgencyConfig getAgencyConfig() {
		return agencyConfig;
	}

	/**
	 * After construction the title is bound to the config, so this also changes the config's
	 * title.
	 */
	public void setTitledPane(String title) {
		titledPane.setText(title);
		inputName.setText(title);
		inputName.setVisible(false);
	}

	public TitledPane getTitledPane() {
		return titledPane;
	}

	public ReadOnlyBooleanProperty getFocusProperty() {
		return titledPane.focusedProperty();
	}

	public void setTitledPaneSelected() {
		// Paired with setTitledPaneUnSelected, which removes the class again.
		titledPane.getStyleClass().add("titled-pane-selected");
	}

	public void setTitledPaneUnSelected() {
		titledPane.getStyleClass().remove("titled-pane-selected");
	}
}
