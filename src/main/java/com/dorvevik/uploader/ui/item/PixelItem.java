/*
 * An abstract JavaFX card that edits one media file's title, description, keyword chips and flags,
 * and writes each edit through to the AbstractMedia it wraps. The constructor loads the layout
 * from FXML with the item as controller, then initialize() wires the buttons and the selection
 * listener; setMetaData() later fills the fields and installs the editing listeners, and remove()
 * detaches everything and nulls the fields. One handle() method serves the mouse, key and
 * context-menu events registered on the item and its fields. While selected, the item sits in the
 * shared ItemsContainer selection, so adding, removing or replacing a keyword here is repeated on
 * every other selected item.
 */
package com.dorvevik.uploader.ui.item;

import com.dorvevik.uploader.behavior.SwitchButtonChangeListener;
import com.dorvevik.uploader.behavior.TextAreaChangeListener;
import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.configuration.PixelTheme;
import com.dorvevik.uploader.exception.Exceptions;
import com.dorvevik.uploader.media.AbstractMedia;
import com.dorvevik.uploader.media.Media;
import com.dorvevik.uploader.meta.KeywordUtil;
import com.dorvevik.uploader.meta.MetaData;
import com.dorvevik.uploader.service.TaskServices;
import com.dorvevik.uploader.service.container.ItemsContainer;
import com.dorvevik.uploader.service.thesaurus.TaskPickKeywords;
import com.dorvevik.uploader.service.title.ServiceDescription;
import com.dorvevik.uploader.spelling.SpellChecker;
import com.dorvevik.uploader.ui.control.DateTimePicker;
import com.dorvevik.uploader.ui.control.Keyword;
import com.dorvevik.uploader.ui.control.SwitchButton;
import com.dorvevik.uploader.ui.item.helper.DragResizer;
import com.dorvevik.uploader.ui.pane.NotificationPane;
import com.dorvevik.uploader.ui.pane.ProgressIndicatorPane;
import com.dorvevik.uploader.ui.pane.upload.UploadItem;
import com.dorvevik.uploader.ui.pane.upload.UploadPane;
import com.dorvevik.uploader.ui.statics.PixelBackgrounds;
import com.dorvevik.uploader.ui.statics.PixelKeyCombination;
import com.dorvevik.uploader.ui.statics.PixelTimes;
import com.dorvevik.uploader.util.Delta;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

/**
 * Subclasses supply the thumbnail and the enabling of keyword actions; the item is also the
 * EventHandler for its own events and those of its fields.
 */
public abstract class PixelItem extends AnchorPane implements
		EventHandler<Event>, Pixel {
	
	/**
	 * Maximum title length; the title listener cuts longer text to 80 characters, and the counter
	 * shows 80 minus the length, so a 75-character title shows 5.
	 */
	static final int LIMIT_TITLE = 80;

	/**
	 * Maximum description length; it is enforced and counted the same way as the title, so a
	 * 190-character description shows 10.
	 */
	static final int LIMIT_DESC = 200;

	static final int TOOLTIP_OFFSET_X = 30;

	static final int TOOLTIP_OFFSET_Y = 50;

	static final int MPX4 = 4000000;

	/**
	 * Classpath-root resource that the constructor loads with this item as controller.
	 */
	private final static String FXMLFile = "/item.fxml";

	/**
	 * Shared by every item: a selected item registers its title area with add() and attaches this
	 * listener, and deselecting or remove() undoes both.
	 */
	private static final TextAreaChangeListener titleChangeListener = new TextAreaChangeListener();

	private static final TextAreaChangeListener descriptionChangeListener = new TextAreaChangeListener();
	
	/**
	 * The three switch listeners are shared across items in the same way as the text listeners,
	 * registered on selection and removed on deselection or remove().
	 */
	private static final SwitchButtonChangeListener sbExifChangeListener = new SwitchButtonChangeListener();

	private static final SwitchButtonChangeListener sbEditorialChangeListener = new SwitchButtonChangeListener();
	
	private static final SwitchButtonChangeListener sbAnimationChangeListener = new SwitchButtonChangeListener();

	/**
	 * One spell checker serves the border check on title and description and the suggestion menus
	 * on keyword chips.
	 */
	private static final SpellChecker spellChecker = SpellChecker.getInstance();

	/**
	 * Holds the current selection; keyword edits on a selected item loop over selectionGetAll()
	 * and skip the item itself, since it has already been handled.
	 */
	private ItemsContainer itemsContainer = ItemsContainer.getInstance();

	/**
	 * Root pane over which notifications are shown; null after remove().
	 */
	private AnchorPane owner;

	/**
	 * Pressing this pane, one of its direct children or the image toggles selection; agency marks
	 * are stacked inside it.
	 */
	@FXML
	Pane selectPane;
	
	@FXML
	ImageView imageView;
	
	@FXML
	Button imageSize;
	
	@FXML
	Pane actionImagePane;
	
	@FXML
	Button btnSave;

	@FXML
	Button btnUpload;

	@FXML
	Button btnDelete;
	
	@FXML
	Hyperlink btnCopy;
	
	@FXML
	Hyperlink btnClear;
	
	@FXML
	Hyperlink btnPickDescription;
	
	@FXML
	SwitchButton clearExif;

	@FXML
	SwitchButton isEditorial;

	@FXML
	SwitchButton isAnimation;
	
	@FXML
	TextArea fieldTitle;
	
	@FXML
	Hyperlink btnRecognize;

	@FXML
	Hyperlink btnPickKeywords;

	@FXML
	TextField attrName;

	@FXML
	TextField attrSize;
	
	@FXML
	TextField attrDate;
	
	@FXML
	DateTimePicker attrDateTimePicker;

	@FXML
	TextField attrLength;

	@FXML
	TextArea areaDesc;

	@FXML
	FlowPane fpKeywords;
	
	@FXML
	TextField tfKeyword;
	
	@FXML
	ScrollPane spKeywords;

	@FXML
	Label labelNumberTitle;

	@FXML
	Label labelNumberDesc;

	@FXML
	Label labelNumberKeywords;

	@FXML
	Separator sepHor;

	/**
	 * The model that every field edit is written to; null after remove().
	 */
	private AbstractMedia media;

	/**
	 * Set when the last upload indicator is removed and not reset in this class.
	 */
	private boolean wasUploaded = false;
	
	/**
	 * Overlay that stays among the item's children while at least one upload indicator is present.
	 */
	private UploadPane progressFtpUpload;

	/**
	 * Changes here drive the listener installed in initialize(), which joins or leaves the shared
	 * selection.
	 */
	private BooleanProperty selected = new SimpleBooleanProperty(false);

	private BooleanProperty isUploading = new SimpleBooleanProperty(false);

	/**
	 * Watches the keyword pane's children and, later on the FX thread, updates the
	 * remaining-keyword counter and the pick-keywords button.
	 */
	private ListChangeListener<Node> keywordsDefaultListener = new ListChangeListener<Node>() {
		@Override
		public void onChanged(ListChangeListener.Change<? extends Node> c) {
			Platform.runLater(() -> {
				// The change is walked inside runLater, so it is read after the list has settled;
				// a layout pass after additions lets the flow pane wrap new chips.
				while (c.next()) {
					if (c.wasAdded())
						fpKeywords.layout();

					// The counter shows keywords left: with a limit of 50 and 47 keywords the
					// label reads 3.
					labelNumberKeywords.setText(String.valueOf(Media.LIMIT_KEYWORDS
                            - getAbstractMedia().getKeywordsSize()));
				}
				// Evaluated once after all changes so the button reflects the final count and
				// title.
				btnPickKeywords.setDisable(isDisablePickKeywords());
			});

		}
	};

	/**
	 * On any focus change of the keyword field, pending text is committed as keywords to this item
	 * and, if selected, to the rest of the selection; the scroll pane's border is then coloured by
	 * focus state and theme.
	 */
	private ChangeListener<Boolean> keywordsChangeFocus = (observable, oldValue, newValue) -> {
        Platform.runLater(() -> {
            // Blank or whitespace-only text is ignored and the field is left as is.
            if (tfKeyword.getText().trim().length() > 0) {
                // Like addKeyword(String), this path skips keywords on each media's unwanted list.
                for (String s : KeywordUtil.stringToKeywords(tfKeyword.getText()))
                    if (!getAbstractMedia().containsKeyword(s) && s.length() > 0
                            && getAbstractMedia().isNonUnwantedKeyword(s)
                            && getAbstractMedia().getKeywordsSize() < Media.LIMIT_KEYWORDS)
                        addKeyword(s, this);

                // Each other selected item gets the same keywords, filtered against its own
                // keywords, unwanted list and limit.
                if (isSelected()) {
                    for (PixelItem pi : itemsContainer.selectionGetAll()) {
                        if (pi.equals(this))
                            continue;

                        for (String s : KeywordUtil.stringToKeywords(tfKeyword.getText()))
                            if (!pi.getAbstractMedia().containsKeyword(s)
                                    && s.length() > 0
                                    && pi.getAbstractMedia().isNonUnwantedKeyword(s)
                                    && pi.getAbstractMedia().getKeywordsSize() < Media.LIMIT_KEYWORDS)
                                addKeyword(s, pi);
                    }
                }
                // The field is cleared; focus is taken back only when it was gained, so a click on
                // another control keeps the focus there.
                tfKeyword.setText("");
                if (newValue) tfKeyword.requestFocus();
            }
        });

        // Runs at once, not deferred, so the border follows focus immediately; the colours depend
        // on the configured theme.
        if (newValue) {
            if (PixelConfig.getInstance().getColorTheme() == PixelTheme.WHITE)
                spKeywords.setStyle("-fx-border-color: #006699;");
            else spKeywords.setStyle("-fx-border-color: #3b9dff;");
        } else {
            if (PixelConfig.getInstance().getColorTheme() == PixelTheme.WHITE)
                spKeywords.setStyle("-fx-border-color: #CCDDEE;");
            else spKeywords.setStyle("-fx-border-color: #434343;");
        }
    };

	public AbstractMedia getAbstractMedia() {
		return media;
	}

	protected AnchorPane getOwner() {
		return owner;
	}
	
	/**
	 * Dispatches on event type; it receives mouse events registered on the item, key and
	 * context-menu events from the text fields, and presses on the keyword pane and the name
	 * field.
	 */
	@Override
	public void handle(final Event event) {
		if (event.getEventType().equals(MouseEvent.MOUSE_PRESSED)) {
			// A plain press on a selected item deselects it; a press with Shift, or any press on
			// an unselected item, selects it. The event is consumed so nothing below reacts.
			if (event.getTarget().equals(imageView)
					|| event.getTarget().equals(selectPane)
					|| isChildOfSelectPane(event.getTarget())) {
				// The cast holds because only mouse-pressed events reach this branch.
				if (isSelected() && !((MouseEvent) event).isShiftDown())
					setSelected(false);
				else setSelected(true);
				event.consume();
			} else if (event.getTarget().equals(fpKeywords)) {
                Platform.runLater(() -> {
                    tfKeyword.requestFocus();
                    fpKeywords.layout();
                    spKeywords.setVvalue(1D);
                });
                event.consume();
            } else if ((((MouseEvent) event).getClickCount() == 2)
					&& event.getTarget().equals(attrName)) {
                // Comparing against the file name decides the direction: showing the name switches
                // to the path, anything else switches back to the name.
                if (attrName.getText().equals(getAbstractMedia().getFileName()))
                    attrName.setText(getAbstractMedia().getFilePath());
                else attrName.setText(getAbstractMedia().getFileName());
            }

		} else if (event.getEventType().equals(MouseEvent.MOUSE_MOVED)) {
            // Only events targeting the item itself count, so moving over a child control does not
            // change the buttons' visibility.
            if (event.getTarget().equals(this)) {
                btnDelete.setVisible(true);
                btnSave.setVisible(true);
                btnUpload.setVisible(true);
            }
        } else if (event.getEventType().equals(MouseEvent.MOUSE_EXITED)) {
            if (event.getTarget().equals(this)) {
                btnDelete.setVisible(false);
                btnSave.setVisible(false);
                btnUpload.setVisible(false);
            }
        } else if (event.getEventType().equals(MouseEvent.MOUSE_DRAGGED)
				|| event.getEventType().equals(MouseEvent.MOUSE_RELEASED)
				|| event.getEventType().equals(MouseEvent.MOUSE_ENTERED)) {
		} else if (event.getEventType().equals(KeyEvent.KEY_PRESSED)) {
			// Tab moves focus title to description to keyword field instead of inserting a tab
			// character; the event is consumed.
			if (((KeyEvent) event).getCode() == KeyCode.TAB) {
                if (event.getTarget().equals(areaDesc)) {
                    tfKeyword.requestFocus();
                    event.consume();
                }
                if (event.getTarget().equals(fieldTitle)) {
                    areaDesc.requestFocus();
                    event.consume();
                }
            } else if ((((KeyEvent) event).getCode() == KeyCode.ENTER)
					|| (((KeyEvent) event).getCode() == KeyCode.COMMA)
					|| PixelKeyCombination.keyCombinationCommandV
							.match((KeyEvent) event)
					|| PixelKeyCombination.keyCombinationControlV
							.match((KeyEvent) event)) {
				if (event.getTarget().equals(tfKeyword)) {
                    Platform.runLater(() -> {
                        addKeyword(tfKeyword.getText());
                        tfKeyword.setText("");
                        tfKeyword.requestFocus();
                        spKeywords.setVvalue(1D);
                    });
                }
			} else if (event.getTarget().equals(tfKeyword)
					&& ((KeyEvent) event).getCode() == KeyCode.BACK_SPACE
					&& tfKeyword.getText().length() == 0) {
                // The input field is always the last child, so the last chip sits at size minus 2;
                // at least two children means one chip plus the field.
                if (fpKeywords.getChildren().size() >= 2) {
                    Keyword k = (Keyword) fpKeywords
                            .getChildren()
                            .get(fpKeywords.getChildren().size() - 2);
                    removeKeywords(k, this, false);
                    tfKeyword.requestFocus();
                }
                event.consume();
            }
		} else {
			// Consuming context-menu requests on the registered fields suppresses their default
			// menus.
			if (event.getEventType().equals(
					ContextMenuEvent.CONTEXT_MENU_REQUESTED))
				event.consume();
		}
	}

	@Override
	public MetaData export() {
		return media.export();
	}
	
	/**
	 * Disabled when the keyword count has reached the limit or the title is empty, since the title
	 * seeds the lookup.
	 */
	private boolean isDisablePickKeywords() {
        return !(getAbstractMedia().getKeywordsSize() < Media.LIMIT_KEYWORDS) || !(fieldTitle.getLength() > 0);
	}

	/**
	 * Each string goes through addKeyword(String), which can split it further and repeats it for
	 * the selection.
	 */
	public void addKeywords(Set<String> keywords) {
		for (String s : keywords)
			addKeyword(s);
	}

	/**
	 * Deferred to the FX thread. The text is split by KeywordUtil and each part is kept only if
	 * new, non-empty, not on the unwanted list and under the limit; the size check runs per part,
	 * so with one slot left only the first new part is added.
	 */
	private void addKeyword(String keywords) {
		Platform.runLater(() -> {
            if (keywords.trim().length() > 0) {
                for (String s : KeywordUtil.stringToKeywords(keywords)) {
                    if (!getAbstractMedia().containsKeyword(s) && s.length() > 0
                            && getAbstractMedia().isNonUnwantedKeyword(s)
                            && getAbstractMedia().getKeywordsSize() < Media.LIMIT_KEYWORDS)
                        addKeyword(s, PixelItem.this);
                }

                if (isSelected()) {
                    for (PixelItem pi : itemsContainer.selectionGetAll()) {
                        if (pi.equals(PixelItem.this))
                            continue;

                        for (String s : KeywordUtil.stringToKeywords(keywords))
                            if (!pi.getAbstractMedia().containsKeyword(s)
                                    && s.length() > 0
                                    && pi.getAbstractMedia()
                                            .isNonUnwantedKeyword(s)
                                    && pi.getAbstractMedia().getKeywordsSize() < Media.LIMIT_KEYWORDS)
                                addKeyword(s, pi);
                    }
                }
            }
        });
	}

	/**
	 * Adds without any checks: model first, then the chip. The input field is removed and re-added
	 * so it stays the last child, which Backspace handling and moveKeyword rely on; then the
	 * close, drag and menu handlers are wired. It acts on pixelItem, which may be another selected
	 * item.
	 */
	private void addKeyword(String s, PixelItem pixelItem) {
		Keyword k = new Keyword(s);

		pixelItem.getAbstractMedia().addKeyword(s);
		pixelItem.getFpKeywords().getChildren().add(k);
		pixelItem.getFpKeywords().getChildren()
				.remove(pixelItem.getTfKeyword());
		pixelItem.getFpKeywords().getChildren().add(pixelItem.getTfKeyword());

		setOnRemoveKeyword(k, pixelItem);
		addListenersToKeyword(k, pixelItem);
		setContextMenuForKeyword(k, pixelItem);
	}

	/**
	 * Swaps one chip for another in pixelItem's pane and model at the same position. A name
	 * already present, as judged by Keyword.equals through contains(), gives a notification
	 * instead; if the old chip is not in this pane, nothing happens.
	 */
	private void replaceKeyword(Keyword oldKeyword, Keyword newKeyword,
			PixelItem pixelItem) {
		if (pixelItem.getFpKeywords().getChildren().contains(newKeyword))
			new NotificationPane(
					owner,
					"" + newKeyword.getName() + " already exists in the keywords.")
					.show(PixelTimes.THREE_SECONDS);
		else {
			int i = pixelItem.getFpKeywords().getChildren().indexOf(oldKeyword);
			if (i != -1
					&& !pixelItem.getFpKeywords().getChildren()
							.contains(newKeyword)) {

				// The model is updated before the chip so both keep the same order.
				pixelItem.getAbstractMedia().replaceKeyword(oldKeyword.getName(),
						newKeyword.getName());
				pixelItem.getFpKeywords().getChildren().set(i, newKeyword);

				setOnRemoveKeyword(newKeyword, pixelItem);
				addListenersToKeyword(newKeyword, pixelItem);
				setContextMenuForKeyword(newKeyword, pixelItem);
				// The old chip loses its menu so its actions no longer refer to a replaced
				// keyword.
				oldKeyword.setContextMenu(null);
			}
		}
	}

	/**
	 * Rebuilds the chip's menu. Misspelled chips get spelling suggestions and an add-to-dictionary
	 * entry first; every chip gets synonyms, "don't show here", "never show" and, in debug mode, a
	 * thesaurus update.
	 */
	private void setContextMenuForKeyword(Keyword k, PixelItem pixelItem) {
		ContextMenu contextMenu = new ContextMenu();
		k.setContextMenu(contextMenu);

		if (!k.isCorrect()) {
			for (String ss : spellChecker.getSuggestion(k.getName())) {
				MenuItem item = new MenuItem(ss);
				contextMenu.getItems().add(item);
			}

			for (MenuItem item : contextMenu.getItems()) {
				// Choosing a suggestion replaces the chip in pixelItem and then in each other
				// selected item; for those, replaceKeyword finds the old chip by indexOf, so items
				// without a matching chip are skipped.
				item.setOnAction(e -> {
					MenuItem source = (MenuItem) e.getSource();
					replaceKeyword(k, new Keyword(source.getText()), pixelItem);

					pixelItem.getTfKeyword().requestFocus();

					if (pixelItem.isSelected()) {
						for (PixelItem pi : itemsContainer.selectionGetAll()) {
							if (pi.equals(pixelItem))
								continue;

							replaceKeyword(k,
                                    new Keyword(source.getText()), pi);
						}
					}
				});
			}

			contextMenu.getItems().add(new SeparatorMenuItem());

			// add word to user dic
			MenuItem includeToDic = new MenuItem("add to my dictionary");
			contextMenu.getItems().add(includeToDic);
			// Adds the word to the user dictionary and restyles this chip and any equal chip in
			// the other selected items as correct.
			includeToDic.setOnAction(e -> {
				SpellChecker.getInstance().addToUserDictionary(k.getName());
				k.getStyleClass().remove("keyword-misspell");
				k.getStyleClass().add("keyword");

				if (pixelItem.isSelected()) {
					for (PixelItem pi : itemsContainer.selectionGetAll()) {
						if (pi.equals(pixelItem))
							continue;

						int i = pi.getFpKeywords().getChildren().indexOf(k);
						if (i == -1)
							continue;
						Keyword keyword = (Keyword) pi.getFpKeywords()
								.getChildren().get(i);
						keyword.getStyleClass().remove("keyword-misspell");
						keyword.getStyleClass().add("keyword");
					}
				}
			});

			contextMenu.getItems().add(new SeparatorMenuItem());
		}

		MenuItem addSynonyms = new MenuItem("add synonyms");
		contextMenu.getItems().add(addSynonyms);
		// The lookup runs on the item that built this menu, whose addKeywords then repeats the
		// results for the selection.
		addSynonyms.setOnAction(e -> synonymsService(k.getName(), false));

		contextMenu.getItems().add(new SeparatorMenuItem());

		MenuItem unwantedKeywordMenu = new MenuItem("don't show here");
		contextMenu.getItems().add(unwantedKeywordMenu);
		// Removes the chip from pixelItem and the selection and records the word as unwanted, so
		// later adds to those items skip it.
		unwantedKeywordMenu.setOnAction(e -> removeKeywords(k, pixelItem, true));

		MenuItem excludeFromDic = new MenuItem("never show");
		contextMenu.getItems().add(excludeFromDic);
		// Only the dictionary changes here; the chip stays in place.
		excludeFromDic.setOnAction(e -> {
            SpellChecker.getInstance().addToAntiDictionary(k.getName());
        });

		// The debug-only entry calls the thesaurus service with isUpdate true.
		if (PixelConfig.getInstance().isDebug()) {
			contextMenu.getItems().add(new SeparatorMenuItem());
			MenuItem updateSynonymsMenu = new MenuItem(
					"update word in thesaurus");
			contextMenu.getItems().add(updateSynonymsMenu);
			updateSynonymsMenu.setOnAction(e -> synonymsService(k.getName(),
					true));
		}
	}

	/**
	 * Removes from model and pane; List.remove on a chip not present leaves the pane unchanged.
	 * With isUnwanted the name is also recorded so isNonUnwantedKeyword rejects it later.
	 */
	private void removeKeyword(Keyword k, PixelItem pixelItem, boolean isUnwanted) {
		pixelItem.getAbstractMedia().removeKeyword(k.getText());
		pixelItem.getFpKeywords().getChildren().remove(k);

        if (isUnwanted)
            pixelItem.getAbstractMedia().addUnwantedKeyword(k.getName());
	}

	/**
	 * Deferred to the FX thread; other selected items remove the chip equal to k from their own
	 * panes.
	 */
	public void removeKeywords(Keyword k, PixelItem pixelItem, boolean isUnwanted) {
		Platform.runLater(() -> {
            removeKeyword(k, pixelItem, isUnwanted);

            if (pixelItem.isSelected()) {
                for (PixelItem pi : itemsContainer.selectionGetAll()) {
                    if (pi.equals(pixelItem))
                        continue;
                    removeKeyword(k, pi, isUnwanted);
                }
            }
        });
	}

	/**
	 * The chip's close action removes it without marking it unwanted and consumes the event.
	 */
	private void setOnRemoveKeyword(Keyword k, PixelItem pixelItem) {
		k.setOnClose(event -> {
            removeKeywords(k, pixelItem, false);
            event.consume();
        });
	}

	/**
	 * Owner and media are set before loading because initialize() binds media properties and uses
	 * the owner for notifications.
	 */
	public PixelItem(AbstractMedia media, AnchorPane rootPane) {
		this.owner = rootPane;
		this.media = media;

		getStyleClass().add("pixel-item");

		try {
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
					FXMLFile));

			// With this item as controller, the @FXML fields are injected during load().
			fxmlLoader.setController(this);
			AnchorPane fxmlAp = fxmlLoader.load();
			// The loaded root's children are moved into this pane, since a node can have only one
			// parent; the root itself is dropped.
			getChildren().addAll(fxmlAp.getChildren());

			// A translucent dark fill on the white theme and a translucent light fill otherwise.
			selectPane.setBackground(new Background(new BackgroundFill(
					PixelConfig.getInstance().getColorTheme() == PixelTheme.WHITE ? Color
							.rgb(0, 0, 0, 0.2) : Color.rgb(255, 255, 255, 0.1),
					CornerRadii.EMPTY, Insets.EMPTY)));

			this.addEventHandler(MouseEvent.MOUSE_PRESSED, this);
			this.addEventHandler(MouseEvent.MOUSE_MOVED, this);
			this.addEventHandler(MouseEvent.MOUSE_EXITED, this);
			this.addEventHandler(MouseEvent.MOUSE_DRAGGED, this);
			this.addEventHandler(MouseEvent.MOUSE_RELEASED, this);
			this.addEventHandler(MouseEvent.MOUSE_ENTERED, this);

			// Lets the separator resize the item by dragging.
			new DragResizer(this, sepHor);

			progressFtpUpload = new UploadPane();

			// Runs only after injection, because it uses the injected controls.
			initialize();
		} catch (IOException e) {
			// On a load failure the error is logged and shown, and the item stays without its
			// controls.
			PixelConfig.logger.log(Level.INFO, e.getMessage(), e);
			Exceptions.showMessage(e, owner);
		}
	}

	protected void initialize() {
		// Selecting restyles the item, registers its fields with the shared listeners and joins
		// the container; deselecting reverses each step. Both run on the FX thread.
		selected.addListener((observable, oldValue, newValue) -> {
            if (newValue)
                Platform.runLater(() -> {
                    select(true);
                    titleChangeListener.add(fieldTitle);
                    fieldTitle.textProperty().addListener(titleChangeListener);
                    descriptionChangeListener.add(areaDesc);
                    areaDesc.textProperty().addListener(descriptionChangeListener);
	                sbExifChangeListener.add(clearExif);
                    clearExif.selectedProperty().addListener(sbExifChangeListener);
	                sbEditorialChangeListener.add(isEditorial);
                    isEditorial.selectedProperty().addListener(sbEditorialChangeListener);
	                sbAnimationChangeListener.add(isAnimation);
                    isAnimation.selectedProperty().addListener(sbAnimationChangeListener);
                    itemsContainer.selectionAdd(PixelItem.this);
                });
            else Platform.runLater(() -> {
                select(false);
	            titleChangeListener.remove(fieldTitle);
                fieldTitle.textProperty().removeListener(titleChangeListener);
	            descriptionChangeListener.remove(areaDesc);
                areaDesc.textProperty().removeListener(descriptionChangeListener);
	            sbExifChangeListener.remove(clearExif);
                clearExif.selectedProperty().removeListener(sbExifChangeListener);
	            sbEditorialChangeListener.remove(isEditorial);
                isEditorial.selectedProperty().removeListener(sbEditorialChangeListener);
	            sbAnimationChangeListener.remove(isAnimation);
                isAnimation.selectedProperty().removeListener(sbAnimationChangeListener);
                itemsContainer.selectionRemove(PixelItem.this);
            });
        });

		// Subclass hook, called after the selection listener is installed and before the buttons
		// are wired.
		setThumbnail();
		
		// Copies all keywords as one string to the system clipboard; a notification is shown
		// either way.
		btnCopy.setOnAction(event -> {
            if (getAbstractMedia().getKeywordsSize() > 0) {
                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(getAbstractMedia().keywordsToString());
                clipboard.setContent(content);

                new NotificationPane(owner,
                        "Keywords have been copied to clipboard.", null,
                        PixelTimes.THREE_SECONDS).show();
            } else
                new NotificationPane(owner, "Nothing to copy.", null,
                        PixelTimes.THREE_SECONDS).show();
        });
		
		// When selected, every selected item, this one included, is cleared and left with only its
		// input field; otherwise only this item is cleared and its input is focused.
		btnClear.setOnAction(event -> {
            if (isSelected()) {
                for (PixelItem pi : itemsContainer.selectionGetAll()) {
                    pi.getAbstractMedia().clearKeywords();
                    pi.getFpKeywords().getChildren().clear();
                    pi.getFpKeywords().getChildren().add(pi.getTfKeyword());
                }
            } else {
                getAbstractMedia().clearKeywords();
                fpKeywords.getChildren().clear();
                fpKeywords.getChildren().add(tfKeyword);
                tfKeyword.requestFocus();
            }
        });
		
		// picking Keywords button
		btnPickKeywords.setOnAction(event -> synonymsService(new HashSet<>(Collections.singletonList(fieldTitle.getText())), false));
		// Set from the current state; the title listener and the keyword-count listener keep it up
		// to date.
		btnPickKeywords.setDisable(isDisablePickKeywords());
	
		// Description lookup needs a title, so it starts disabled while the title is empty.
		btnPickDescription.setDisable(!(fieldTitle.getLength() > 0));

        // Button and area are disabled while the request runs and re-enabled on success, failure
        // or cancellation.
        btnPickDescription.setOnAction(event -> {
            btnPickDescription.setDisable(true);
            areaDesc.setDisable(true);
            ServiceDescription serviceDescription = new ServiceDescription(
                    fieldTitle.getText(), media.getMediaType());
            serviceDescription.setOnSucceeded(e -> {
                btnPickDescription.setDisable(false);
                areaDesc.setDisable(false);
                // Trailing line breaks are stripped: "A sunset\r\n" becomes "A sunset". Setting
                // the text fires the description listener, which enforces the limit and stores it
                // in the media.
                String desc = serviceDescription.getValue().replaceAll("[\r\n]+$", "");
                Platform.runLater(() -> areaDesc.setText(desc));
            });
            serviceDescription.setOnFailed(e -> {
                btnPickDescription.setDisable(false);
                areaDesc.setDisable(false);
                Exception exception = (Exception) serviceDescription
                        .getException();
                // A notification appears only when the task carries an exception.
                if (exception != null)
                    new NotificationPane(owner,
                            "Service unavailable")
                            .show(PixelTimes.TWO_SECONDS);
            });
            serviceDescription.setOnCancelled(e -> {
                btnPickDescription.setDisable(false);
                areaDesc.setDisable(false);
                Exception exception = (Exception) serviceDescription
                        .getException();
                if (exception != null)
                    new NotificationPane(owner,
                            "Service unavailable")
                            .show(PixelTimes.TWO_SECONDS);
            });
            // The service runs on its dedicated executor; restart() starts it anew even if it ran
            // before.
            serviceDescription
                    .setExecutor(TaskServices.executorServicePickDescription);
            serviceDescription.restart();

        });

		// Hidden until the pointer moves over the item, as handled in handle().
		btnDelete.setVisible(false);
		btnSave.setVisible(false);
		btnUpload.setVisible(false);

		clearExif.setContentDisplay(ContentDisplay.LEFT);
		clearExif.setGraphicTextGap(0.5D);
		clearExif.setGraphicScale(0.7D);
		clearExif.setGraphicColor(Color.web("tomato"));
		clearExif.setTooltip(new Tooltip("Clear IPTC/EXIF before saving changes."));

		isEditorial.setContentDisplay(ContentDisplay.LEFT);
		isEditorial.setGraphicTextGap(0.75D);
		isEditorial.setGraphicScale(0.7D);
		isEditorial.setGraphicColor(Color.web("#6ebaf2"));
		isEditorial.setTooltip(new Tooltip("CSV field"));
		// The media's flag is bound one way to the switch, so it follows the switch;
		// setEditorial() changes it through the switch.
		media.isEditorialProperty().bind(isEditorial.selectedProperty());

		isAnimation.setContentDisplay(ContentDisplay.LEFT);
		isAnimation.setGraphicTextGap(0.75D);
		isAnimation.setGraphicScale(0.7D);
		isAnimation.setGraphicColor(Color.web("#6ebaf2"));
		isAnimation.setTooltip(new Tooltip("CSV field"));
		media.isAnimationProperty().bind(isAnimation.selectedProperty());

		// The date field is read-only; the prompt shows when there is no text.
		attrDate.setEditable(false);
		attrDate.setPromptText("No Exif data.");

		// The name field starts with the file name; a double-click toggles it to the path.
		attrName.setText(getAbstractMedia().getFileName());
		attrName.addEventHandler(MouseEvent.MOUSE_PRESSED, this);

	}

	/**
	 * Fills the fields from the media and installs the text and key handlers, all on the FX
	 * thread. Each call adds the listeners again, so it is expected to run once per item. An item
	 * removed before the queued work runs is left alone.
	 */
	protected void setMetaData() {
		// Fields are null once remove() has run, so queued work for a removed item returns early.
		Platform.runLater(() -> {
            if (fieldTitle == null) return;
            fieldTitle.setText(getAbstractMedia().getTitle());
            btnPickDescription.setDisable(fieldTitle.getLength() == 0);
            btnPickKeywords.setDisable(isDisablePickKeywords());
            borderColor(fieldTitle.getText(), fieldTitle);

            labelNumberTitle.setText(String.valueOf(LIMIT_TITLE
                    - getAbstractMedia().getTitle().length()));
            // Every change is handled later on the FX thread. An overlong value is cut to 80
            // characters, and that setText fires this listener again, which then sets the border,
            // counter and model; pasting 85 characters leaves 80 and a counter of 0.
            fieldTitle
                    .textProperty()
                    .addListener((observable, oldValue, newValue) -> {
                        Platform.runLater(() -> {
                            try {
                                btnPickDescription.setDisable(newValue.length() == 0);
                                btnPickKeywords.setDisable(isDisablePickKeywords());

                                if (newValue.length() <= LIMIT_TITLE)
                                    borderColor(fieldTitle.getText(), fieldTitle);
                                else {
                                    fieldTitle.setText(fieldTitle.getText()
                                            .substring(0, LIMIT_TITLE));
                                    fieldTitle.positionCaret(LIMIT_TITLE);
                                }

                                labelNumberTitle
                                        .setText(String.valueOf(LIMIT_TITLE
                                                - fieldTitle.getText().length()));

                                // The model is written on each pass, so the final pass stores the
                                // cut text.
                                getAbstractMedia().setTitle(
                                        fieldTitle.getText());
                            } catch (Exception e) {
                                PixelConfig.logger.log(Level.INFO,
                                        e.getMessage(), e);
                            }
                        });
                    });
            fieldTitle.addEventHandler(KeyEvent.KEY_PRESSED, this);
            fieldTitle.addEventHandler(
                    ContextMenuEvent.CONTEXT_MENU_REQUESTED, this);

            // The description is filled, checked and counted like the title, with the
            // 200-character limit.
            areaDesc.setText(getAbstractMedia().getDescription());

            borderColor(areaDesc.getText(), areaDesc);
            labelNumberDesc.setText(String.valueOf(LIMIT_DESC
                    - getAbstractMedia().getDescription().length()));
            areaDesc.textProperty().addListener(
                    (observable, oldValue, newValue) -> {
                        Platform.runLater(() -> {
                            try {
                                if (newValue.length() <= LIMIT_DESC)
                                    borderColor(areaDesc.getText(), areaDesc);
                                else {
                                    areaDesc.setText(areaDesc.getText().substring(0,
                                            LIMIT_DESC));
                                    areaDesc.positionCaret(LIMIT_DESC);
                                }

                                labelNumberDesc.setText(String.valueOf(LIMIT_DESC
                                        - areaDesc.getText().length()));
                                getAbstractMedia().setDescription(areaDesc.getText());
                            } catch (Exception e) {
                                PixelConfig.logger.log(Level.INFO,
                                        e.getMessage(), e);
                            }
                        });
                    });
            areaDesc.addEventHandler(KeyEvent.KEY_PRESSED, this);
            areaDesc.addEventHandler(
                    ContextMenuEvent.CONTEXT_MENU_REQUESTED, this);

            // No horizontal scrollbar, so the flow pane wraps chips onto new lines.
            spKeywords.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            // The initial chips are added in a further deferred step, after this pass has
            // installed the listeners below; the input field is then moved back to the end.
            Platform.runLater(() -> {
                if (getAbstractMedia().isNonEmptyKeywords()) {
                    for (String s : getAbstractMedia().keywords())
                        addKeyword(s, PixelItem.this);

                    fpKeywords.getChildren().remove(tfKeyword);
                    tfKeyword.setText("");
                    fpKeywords.getChildren().add(tfKeyword);
                }
            });

            // The input's width follows its text: the text is measured in the field's font, plus
            // left and right padding and 2 pixels.
            tfKeyword.textProperty().addListener((observable, oldValue, newValue) -> {
                Text text = new Text(newValue);
                text.setFont(tfKeyword.getFont());
                double width = text.getLayoutBounds().getWidth()
                        + tfKeyword.getPadding().getLeft()
                        + tfKeyword.getPadding().getRight() + 2d;
                tfKeyword.setPrefWidth(width);
                tfKeyword.positionCaret(tfKeyword.getCaretPosition());
            });
            tfKeyword.addEventHandler(KeyEvent.KEY_PRESSED, this);
            tfKeyword.addEventHandler(
                    ContextMenuEvent.CONTEXT_MENU_REQUESTED, this);
            // This listener commits pending text when the field loses or gains focus.
            tfKeyword.focusedProperty().addListener(keywordsChangeFocus);

            fpKeywords.addEventHandler(KeyEvent.KEY_PRESSED, this);
            fpKeywords.addEventHandler(MouseEvent.MOUSE_PRESSED, this);
            // Attached in this pass, before the nested step above adds the initial chips, so those
            // additions update the counter.
            fpKeywords.getChildren().addListener(keywordsDefaultListener);
        });
	}

	/**
	 * Swaps the item's style class between normal and selected on the FX thread.
	 */
	private void select(boolean isSelected) {
        Platform.runLater(() -> {
            if (isSelected) {
                getStyleClass().remove("pixel-item");
                getStyleClass().add("pixel-item-selected");
            } else {
                getStyleClass().remove("pixel-item-selected");
                getStyleClass().add("pixel-item");
            }
        });
	}

	private void synonymsService(String keyword, boolean isUpdate) {
		synonymsService(new HashSet<>(Collections.singletonList(keyword)), isUpdate);
	}

	/**
	 * Does nothing when the limit is already reached. It disables keyword actions, shows a
	 * progress indicator over the keyword pane and runs the thesaurus task on its executor; each
	 * outcome hides the indicator, drops the height listener and enables actions again.
	 */
	private void synonymsService(Set<String> keywords, boolean isUpdate) {
        if (getAbstractMedia().getKeywordsSize() == Media.LIMIT_KEYWORDS)
            return;

        setDisableKeywordActions(true);
        ProgressIndicatorPane ps = new ProgressIndicatorPane();
        // Placed from the keyword pane's position and half its size, so it sits near the pane's
        // centre.
        ps.setPos(spKeywords.getLayoutX() - 27D + spKeywords.getWidth() / 2D,
                spKeywords.getLayoutY() - 25D + spKeywords.getHeight() / 2D);
        // A height listener is added on every call and removed when the service ends.
        InvalidationListener recentre = l -> {
            ps.setPos(spKeywords.getLayoutX() - 27D + spKeywords.getWidth()
                            / 2D,
                    spKeywords.getLayoutY() - 25D
                            + spKeywords.getHeight() / 2D);
        };
        spKeywords.heightProperty().addListener(recentre);
        ps.setSize(40, 40);
        ps.setParent(this);
        ps.setVisible(true);

        TaskPickKeywords serviceThesaurusFlow = new TaskPickKeywords(keywords, media.getMediaType(), isUpdate);
        serviceThesaurusFlow.setOnSucceeded(e -> {
            Set<String> synonyms = serviceThesaurusFlow.getValue();
            ps.setVisible(false);
            spKeywords.heightProperty().removeListener(recentre);
            setDisableKeywordActions(false);
            // Results go through addKeywords, which skips duplicates, unwanted words and anything
            // past the limit.
            Platform.runLater(() -> addKeywords(synonyms));
        });
        serviceThesaurusFlow.setOnFailed(e -> {
            ps.setVisible(false);
            spKeywords.heightProperty().removeListener(recentre);
            setDisableKeywordActions(false);
            Exception exception = (Exception) serviceThesaurusFlow.getException();
            if (exception != null) {
                new NotificationPane(owner,
                        "Failed pick keywords.").show(PixelTimes.THREE_SECONDS);
                PixelConfig.logger.log(Level.INFO, exception.getMessage(),
                        exception);
            }
        });
        serviceThesaurusFlow.setOnCancelled(e -> {
            ps.setVisible(false);
            spKeywords.heightProperty().removeListener(recentre);
            setDisableKeywordActions(false);
            Exception exception = (Exception) serviceThesaurusFlow
                    .getException();
            if (exception != null)
                new NotificationPane(owner,
                        "Service unavailable").show(PixelTimes.THREE_SECONDS);
        });
        TaskServices.executorServicePickKeywords.submit(serviceThesaurusFlow);

    }

	protected abstract void setDisableKeywordActions(boolean disable);

	protected abstract void setThumbnail();

	/**
	 * Lets other code trigger a keyword pick, honouring the button's disabled state.
	 */
	public void pickKeywords() {
		if (!btnPickKeywords.isDisabled())
			btnPickKeywords.fire();
	}

	/**
	 * Adds a coloured band with a tooltip naming the agency, then splits the select pane's height
	 * evenly among all its children: height 90 with 3 bands gives 30 each at y 0, 30 and 60. Each
	 * child is cast to Pane.
	 */
	public void addMarkOnSelectPane(Color color, String nameAgency) {
		Pane pane = new Pane();
		pane.setPrefWidth(selectPane.getPrefWidth());
		pane.setBackground(new Background(new BackgroundFill(color, CornerRadii.EMPTY, Insets.EMPTY)));
		selectPane.getChildren().add(pane);

		int c = selectPane.getChildren().size();
		if (c > 0) {
			for (int i = 0; i < c; i++) {
				Pane p = (Pane) selectPane.getChildren().get(i);
				p.setPrefHeight(selectPane.getPrefHeight() / c);
				p.setLayoutY(selectPane.getPrefHeight() / c * i);
			}
		} else {
			pane.setLayoutX(0);
			pane.setLayoutY(0);
			pane.setPrefHeight(selectPane.getPrefHeight() / 2D);
		}

		Tooltip tooltip = new Tooltip(nameAgency);
		Tooltip.install(pane, tooltip);
	}

	/**
	 * Replaces the select pane's fill with the shared saved-state background.
	 */
	public void setColorSelectPaneSaved() {
	    selectPane.setBackground(PixelBackgrounds.selectPaneSavedBg);
	}

	/**
	 * The first indicator shows the overlay and marks the item as uploading.
	 */
	public void addUploadItem(UploadItem indicator) {
		if (progressFtpUpload.count() == 0) {
            setIsUploading(true);
            getChildren().add(progressFtpUpload);
        }
		progressFtpUpload.addIndicator(indicator);
	}

	/**
	 * When the last indicator goes, the overlay is removed, the item is marked uploaded and
	 * deselected; focus returns to the item in every case.
	 */
	public void removeUploadItem(UploadItem indicator) {
		progressFtpUpload.removeIndicator(indicator);
		if (progressFtpUpload.count() == 0) {
            getChildren().remove(progressFtpUpload);
            setIsUploading(false);
            wasUploaded = true;
            setSelected(false);
        }
		requestFocus();
	}

	public BooleanProperty isSelectedProperty() {
		return selected;
	}

	public boolean isSelected() {
		return selected.get();
	}

	public void setSelected(boolean isSelected) {
		selected.set(isSelected);
	}

	public void setEditorial(boolean value) {
		isEditorial.setSelected(value);
	}

	public boolean isUploading() {
		return isUploading.get();
	}

	public void setIsUploading(boolean isUploading) {
		this.isUploading.set(isUploading);
	}

	public boolean wasUploaded() {
		return wasUploaded;
	}

	public Button getBtnUpload() {
		return btnUpload;
	}

	public Button getBtnDelete() {
		return btnDelete;
	}

	public TextArea getFieldTitle() {
		return fieldTitle;
	}

	public TextArea getAreaDesc() {
		return areaDesc;
	}

	public TextField getTfKeyword() {
		return tfKeyword;
	}

	public FlowPane getFpKeywords() {
		return fpKeywords;
	}

	public boolean isClearMetadata() {
		return clearExif.isSelected();
	}

	/**
	 * Only direct children of the select pane count.
	 */
	private boolean isChildOfSelectPane(EventTarget et) {
		for (Node p : selectPane.getChildren()) {
			if (et.equals(p))
				return true;
		}
		return false;
	}

	/**
	 * Clears the border when every word passes the spell check and shows a tomato border
	 * otherwise. Text is lowercased, characters outside letters, digits, apostrophe, hyphen and
	 * whitespace are dropped, and the rest is split on spaces, punctuation, hyphens and slashes:
	 * "Red-fox, sunset" gives red, fox and sunset.
	 */
	private void borderColor(String text, TextInputControl control) {
		if (text.length() > 0) {
			String[] words = text.toLowerCase()
					.replaceAll("[^a-zA-Z0-9'\\-\\s]", "")
					.split("[ .,;:!?\\-/\\\\]");
			boolean isCorrect = true;
			for (int i = 0; i < words.length; i++)
				isCorrect &= spellChecker.isCorrect(words[i]);

			if (isCorrect)
				control.setStyle("");
			else
				control.setStyle("-fx-border-color: tomato;");

		} else
			control.setStyle("");
	}
	
	/**
	 * Wires drag-to-reorder for one chip. A placeholder chip showing the name in angle brackets
	 * marks the drop position; index carries the target position across the press, drag and
	 * release handlers, and dragDelta keeps the pointer's offset from the chip.
	 */
	private void addListenersToKeyword(final Keyword keyword,
			final PixelItem pixelItem) {
		final Keyword placedKeyword = new Keyword("<" + keyword.getName() + ">");
		placedKeyword.getStyleClass().clear();
		placedKeyword.addStyleClass("keyword-temp");

		final int[] index = { -1 };
		final Delta dragDelta = new Delta();

		keyword.setOnMousePressed(event -> {
            // A double-click copies the keyword name to the clipboard instead of starting a drag.
            if (event.getClickCount() == 2) {
                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(keyword.getName());
                clipboard.setContent(content);
                event.consume();
            } else if (!event.getButton().equals(MouseButton.SECONDARY)
                    && (event.getTarget() instanceof Keyword || event.getTarget() instanceof Text)) {
                index[0] = pixelItem.getFpKeywords().getChildren()
                        .indexOf(keyword);

                // The chip is lifted out of the flow pane into its parent so it can be placed
                // freely under the pointer.
                pixelItem.getFpKeywords().getChildren().remove(keyword);
                ((Pane) pixelItem.getFpKeywords().getParent()).getChildren()
                        .add(keyword);
                keyword.toFront();

                dragDelta.x = keyword.getLayoutX() - event.getSceneX();
                dragDelta.y = keyword.getLayoutY() - event.getSceneY();

                keyword.setCursor(Cursor.MOVE);
            }
        });

		keyword.setOnMouseReleased(event -> {
            if (event.getTarget() instanceof Keyword
                    || event.getTarget() instanceof Text) {
                // On release the placeholder goes, the chip leaves the parent pane and moveKeyword
                // puts it back at the chosen index.
                if (pixelItem.getFpKeywords().getChildren()
                        .contains(placedKeyword))
                    pixelItem.getFpKeywords().getChildren()
                            .remove(placedKeyword);

                keyword.setCursor(Cursor.HAND);
                ((Pane) pixelItem.getFpKeywords().getParent()).getChildren()
                        .remove(keyword);

                moveKeyword(keyword, index[0], pixelItem);
            }
        });
		
		keyword.setOnMouseDragged(event -> {
            if (event.getTarget() instanceof Keyword
                    || event.getTarget() instanceof Text) {
                // The previous placeholder is removed first, so each drag step shows at most one.
                if (pixelItem.getFpKeywords().getChildren()
                        .contains(placedKeyword))
                    pixelItem.getFpKeywords().getChildren()
                            .remove(placedKeyword);

                keyword.setLayoutX(event.getSceneX() + dragDelta.x);
                keyword.setLayoutY(event.getSceneY() + dragDelta.y);

                int i = 0;

                for (Node child : pixelItem.getFpKeywords().getChildren()) {
                    // Counts overlapping children; the first overlap is ignored unless it is the
                    // first child, and later overlaps overwrite the index, so the last qualifying
                    // child wins.
                    if (!child.equals(placedKeyword)
                            && intersect(child.getBoundsInParent(), keyword.getBoundsInParent())
                            && (++i >= 2 || pixelItem.getFpKeywords().getChildren().indexOf(child) == 0))
                        index[0] = pixelItem.getFpKeywords().getChildren().indexOf(child);
                }

                // With no target yet the placeholder goes before the input field, which is the
                // last child.
                if (index[0] != -1)
                    pixelItem.getFpKeywords().getChildren().add(index[0], placedKeyword);
                else {
                    int lastIndex = pixelItem.getFpKeywords().getChildren().size() - 1;
                    pixelItem.getFpKeywords().getChildren().add(lastIndex, placedKeyword);
                }
            }
        });
		
		keyword.setOnMouseEntered(event -> keyword.setCursor(Cursor.HAND));
	}

	/**
	 * Deferred to the FX thread. After a release the chip is outside the pane, so it is inserted
	 * at the target index, or before the input when the index is -1, and the model is reordered to
	 * match; if the chip is still inside, it is moved only when an index is known.
	 */
	private void moveKeyword(final Keyword k, final int index,
			final PixelItem pixelItem) {
		Platform.runLater(() -> {
            if (!pixelItem.getFpKeywords().getChildren().contains(k)) {
                if (index != -1) {
                    pixelItem.getFpKeywords().getChildren().add(index, k);
                    pixelItem.getAbstractMedia().changeIndexKeyword(index, k.getText());
                } else {
                    int i = pixelItem.getFpKeywords().getChildren().size() - 1;
                    pixelItem.getFpKeywords().getChildren().add(i, k);
                    pixelItem.getAbstractMedia().changeIndexKeyword(i, k.getText());
                }
            } else if (index != -1) {
                pixelItem.getFpKeywords().getChildren().remove(k);
                pixelItem.getFpKeywords().getChildren().add(index, k);
                pixelItem.getAbstractMedia().changeIndexKeyword(index, k.getText());
            }
        });
	}

	/**
	 * Inclusive overlap on all three axes, so touching edges count; for flat nodes with equal Z
	 * and zero depth the Z test always passes.
	 */
	private boolean intersect(Bounds bounds, Bounds other) {
		return bounds.getMinX() + bounds.getWidth() >= other.getMinX()
				&& bounds.getMinY() + bounds.getHeight() >= other.getMinY()
				&& bounds.getMinZ() + bounds.getDepth() >= other.getMinZ()
				&& bounds.getMinX() <= other.getMaxX()
				&& bounds.getMinY() <= other.getMaxY()
				&& bounds.getMinZ() <= other.getMaxZ();
	}

	/**
	 * Checks for a file with the same base name and an eps extension: "/a/b.jpg" gives "/a/b.eps";
	 * without a dot the checked name is just "eps".
	 */
	private boolean isExistVectorFile(String fileName) {
		int i = fileName.lastIndexOf('.');
		File f = new File(fileName.substring(0, i + 1) + "eps");
		return f.exists();
	}

	@Override
	public void remove() {
        // Runs on the FX thread: removes the handlers and listeners installed by the constructor,
        // initialize() and setMetaData(), leaves the selection, clears children and nulls the
        // fields, so queued work for this item sees null.
        Platform.runLater(() -> {
            backgroundProperty().unbind();

            removeEventHandler(MouseEvent.MOUSE_PRESSED, this);
            removeEventHandler(MouseEvent.MOUSE_MOVED, this);
            removeEventHandler(MouseEvent.MOUSE_EXITED, this);
            removeEventHandler(MouseEvent.MOUSE_DRAGGED, this);
            removeEventHandler(MouseEvent.MOUSE_RELEASED, this);
            removeEventHandler(MouseEvent.MOUSE_ENTERED, this);

            fieldTitle.removeEventHandler(KeyEvent.KEY_PRESSED, this);
            fieldTitle.removeEventHandler(ContextMenuEvent.CONTEXT_MENU_REQUESTED,
                    this);
            areaDesc.removeEventHandler(KeyEvent.KEY_PRESSED, this);
            areaDesc.removeEventHandler(ContextMenuEvent.CONTEXT_MENU_REQUESTED,
                    this);

            tfKeyword.removeEventHandler(KeyEvent.KEY_PRESSED, this);
            tfKeyword.removeEventHandler(ContextMenuEvent.CONTEXT_MENU_REQUESTED,
                    this);
            tfKeyword.focusedProperty().removeListener(keywordsChangeFocus);

            fpKeywords.removeEventHandler(KeyEvent.KEY_PRESSED, this);
            fpKeywords.removeEventHandler(MouseEvent.MOUSE_PRESSED, this);

            fpKeywords.getChildren().removeListener(keywordsDefaultListener);

            attrName.removeEventHandler(MouseEvent.MOUSE_PRESSED, this);
	
	        // The shared listeners are cleared too, because a removed item may still be selected.
	        titleChangeListener.remove(fieldTitle);
            fieldTitle.textProperty().removeListener(titleChangeListener);
	        
	        descriptionChangeListener.remove(areaDesc);
            areaDesc.textProperty().removeListener(descriptionChangeListener);

	        sbExifChangeListener.remove(clearExif);
            clearExif.selectedProperty().removeListener(sbExifChangeListener);

	        sbEditorialChangeListener.remove(isEditorial);
            isEditorial.selectedProperty().removeListener(sbEditorialChangeListener);

	        sbAnimationChangeListener.remove(isAnimation);
            isAnimation.selectedProperty().removeListener(sbAnimationChangeListener);

            // The image view may be missing, so it is checked before the image is released.
            if (imageView != null)
                imageView.setImage(null);

            itemsContainer.selectionRemove(this);

            // Chips are cleared before the item's own children so the keyword pane holds no
            // references.
            fpKeywords.getChildren().clear();

            getChildren().clear();

            // Getters and handlers called after this point see null fields.
            progressFtpUpload = null;
            selected = null;
            isUploading = null;
            keywordsDefaultListener = null;
            keywordsChangeFocus = null;
            selectPane = null;
            imageView = null;
            btnSave = null;
            btnUpload = null;
            btnDelete = null;
            btnRecognize = null;
            imageSize = null;
            actionImagePane = null;
            btnPickKeywords = null;
            btnCopy = null;
            btnClear = null;
            clearExif = null;
            isEditorial = null;
            isAnimation = null;
            fieldTitle = null;
            attrName = null;
            attrSize = null;
            attrDate = null;
            attrDateTimePicker = null;
            attrLength = null;
            areaDesc = null;
            fpKeywords = null;
            tfKeyword = null;
            spKeywords = null;
            labelNumberTitle = null;
            labelNumberDesc = null;
            labelNumberKeywords = null;
            sepHor = null;
            btnPickDescription = null;
            owner = null;
            media = null;
        });
	}

}
