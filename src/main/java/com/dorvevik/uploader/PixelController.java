/*
 * Runs the main window of a JavaFX media uploader. It loads media files as item cards, filters and
 * selects them, saves their metadata, exports and imports CSV, and uploads each item over FTP to
 * every enabled agency. Shared state lives in the ItemsContainer and PixelConfig singletons. The
 * item list shows the container's filtered content, and container change listeners refresh the
 * count label and the select-all text. Long work runs in a Task or Service whose progress binds to
 * a ProgressIndicatorPane in stackProgresses; its success, failure or cancel handler unbinds and
 * hides it. initialize runs when FXML loads; setApplication and setMainWindow must be called
 * before any handler that reads dorveVik or mainWindow fires.
 */
package com.dorvevik.uploader;

import com.dorvevik.uploader.configuration.AgencyConfig;
import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.media.MediaType;
import com.dorvevik.uploader.meta.KeywordSet;
import com.dorvevik.uploader.service.ServiceSavePixelItems;
import com.dorvevik.uploader.service.TaskServices;
import com.dorvevik.uploader.service.container.ItemsContainer;
import com.dorvevik.uploader.service.csv.export.CsvExportService;
import com.dorvevik.uploader.service.ftp.TaskFtpUpload;
import com.dorvevik.uploader.service.loaditems.TaskLoadPixelItems;
import com.dorvevik.uploader.service.update.ServiceCheckUpdate;
import com.dorvevik.uploader.spelling.SpellChecker;
import com.dorvevik.uploader.ui.ReleaseNote;
import com.dorvevik.uploader.ui.SystemMessage;
import com.dorvevik.uploader.ui.control.Filter;
import com.dorvevik.uploader.ui.control.FilterListView;
import com.dorvevik.uploader.ui.csv.CsvConverterPane;
import com.dorvevik.uploader.ui.csv.CsvExportPane;
import com.dorvevik.uploader.ui.csv.CsvImportPane;
import com.dorvevik.uploader.ui.item.PixelItem;
import com.dorvevik.uploader.ui.pane.AgencyPane;
import com.dorvevik.uploader.ui.pane.NotificationPane;
import com.dorvevik.uploader.ui.pane.ProgressIndicatorPane;
import com.dorvevik.uploader.ui.pane.SettingsTab;
import com.dorvevik.uploader.ui.pane.upload.UploadItem;
import com.dorvevik.uploader.ui.statics.PixelColors;
import com.dorvevik.uploader.ui.statics.PixelEffects;
import com.dorvevik.uploader.ui.statics.PixelKeyCombination;
import com.dorvevik.uploader.ui.statics.PixelTimes;
import com.dorvevik.uploader.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javafx.animation.FadeTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public class PixelController {

    /**
     * Subtracted from the root height to size the scroll pane. A root 772 pixels high gives
     * scrollPane a preferred height of 772 - 72 = 700.
     */
    public static final double HEIGHT_TOP_PANE = 72;
    /**
     * The selectAll button shows one of these two texts. Its handler tests for ALL_SELECT to
     * choose between selecting every filtered item and clearing the selection. updateStatusPane
     * switches the text.
     */
    private static final String ALL_SELECT = "all";
    private static final String ALL_UNSELECT = "none";
    private static final String STR_UPDATE = "New version is available!";
    private static final String STR_UPDATE_NO = "Checking for updates is not available.";
    /**
     * Static, so every open of the media chooser reuses one instance, and the extension filter
     * added in initialize stays on it.
     */
    private static final FileChooser fileChooser = new FileChooser();

    @FXML
    private AnchorPane anchorCenterPane, topAnchorPane;
    @FXML
    private VBox stackProgresses, vboxItemPane;
    @FXML
    private TilePane tilePaneItemPane;
    @FXML
    private ScrollPane scrollPane;
    @FXML
    private AnchorPane settingsPane;
    @FXML
    private TabPane tabsPane;
    @FXML
    private SettingsTab gridSettings;
    @FXML
    private Button addAgency, allEnable, allExpand;
    @FXML
    private Label appName, appBeta, dropLabelPane, labelCount;
    @FXML
    private Button selectAll;
    @FXML
    private ScrollPane filterScroll;
    @FXML
    private FlowPane filterPane;
    @FXML
    private TextField filterField;
    @FXML
    private FilterListView filterList;
    @FXML
    private CsvConverterPane converterCsv;
    @FXML
    private Button saveSelected, uploadSelected, removeSelected, filterRefreshBtn,
            settingsBtn;
    @FXML
    private Label csvLabel;
    @FXML
    private Button exportCsv, importCsv;
    @FXML
    private Hyperlink linkPixestocks;
    @FXML
    private VBox agencyVbox;
    private Stage mainWindow;
    private Application dorveVik;
    /**
     * Names of the active filters, one per chip in filterPane. The handlers that add names stop at
     * three entries. The listener set in initialize rebuilds the container's filter on every add
     * or remove.
     */
    private final ObservableSet<String> filters = FXCollections.observableSet(new KeywordSet<>(3));
    /**
     * Names offered in the filterList suggestions. They are filled once from defaultPredicates'
     * keys in insertion order, and filteredData narrows them by the typed text.
     */
    private final ObservableList<String> predicateNames = FXCollections.observableArrayList();
    /**
     * LinkedHashMap keeps insertion order, so suggestions appear in the order they are put here.
     * Each predicate casts the node to PixelItem, so it is only applied to item cards. The keyword
     * checks count the children of the keyword pane: exactly one counts as empty, more than one as
     * filled. With at least one child, "not attributed" is the exact negation of "attributed".
     */
    private final Map<String, Predicate<Node>> defaultPredicates = new LinkedHashMap<String, Predicate<Node>>() {
        {
            put("selected", pi -> ((PixelItem) pi).isSelected());
            put("not attributed", pi -> ((PixelItem) pi).getFieldTitle().getText().length() == 0 || ((PixelItem) pi).getAreaDesc().getText().length() == 0 || ((PixelItem) pi).getFpKeywords().getChildren().size() == 1);
            put("attributed", pi -> ((PixelItem) pi).getFieldTitle().getText().length() > 0 && ((PixelItem) pi).getAreaDesc().getText().length() > 0 && ((PixelItem) pi).getFpKeywords().getChildren().size() > 1);
            put("videos", pi -> ((PixelItem) pi).getAbstractMedia().getMediaType() == MediaType.VIDEO);
            put("images", pi -> ((PixelItem) pi).getAbstractMedia().getMediaType() == MediaType.IMAGE);
            put("not selected", pi -> !((PixelItem) pi).isSelected());
            put("uploaded", pi -> ((PixelItem) pi).wasUploaded());
            put("not uploaded", pi -> !((PixelItem) pi).wasUploaded());
            put("empty title", pi -> !(((PixelItem) pi).getFieldTitle().getText().length() > 0));
            put("filled title", pi -> (((PixelItem) pi).getFieldTitle().getText().length() > 0));
            put("empty description", pi -> !(((PixelItem) pi).getAreaDesc().getText().length() > 0));
            put("filled description", pi -> (((PixelItem) pi).getAreaDesc().getText().length() > 0));
            put("empty keywords", pi -> ((PixelItem) pi).getFpKeywords().getChildren().size() == 1);
            put("filled keywords", pi -> (((PixelItem) pi).getFpKeywords().getChildren().size() > 1));
            // Sizes are compared in bytes with a strict greater-than. For example, 1048576 = 1024
            // × 1024, so a 1048577-byte file passes "size > 1MB" and a file of exactly 1048576
            // bytes does not. The other thresholds are 10, 100 and 1024 times that amount.
            put("size > 1MB", pi -> ((PixelItem) pi).getAbstractMedia().getFileLength() > 1048576L);
            put("size > 10MB", pi -> ((PixelItem) pi).getAbstractMedia().getFileLength() > 10485760L);
            put("size > 100MB", pi -> ((PixelItem) pi).getAbstractMedia().getFileLength() > 104857600L);
            put("size > 1GB", pi -> ((PixelItem) pi).getAbstractMedia().getFileLength() > 1073741824L);
        }
    };
    /**
     * Both are process-wide singletons. Every handler here reads and changes the same container
     * and configuration that other classes use.
     */
    private ItemsContainer itemContainer = ItemsContainer.getInstance();
    private PixelConfig config = PixelConfig.getInstance();
    /**
     * Upload tasks of the batch last started by uploadSelected. Each new batch replaces the list,
     * and the cancel branch walks it to cancel every task in it.
     */
    private List<Task> tasks;

    /**
     * Kept so that handlers can call getHostServices to open the configured home URL in a browser.
     */
    public void setApplication(Application application) {
        this.dorveVik = application;
    }

    /**
     * Hands the stage to the configuration, marks the title in debug mode, and installs the close
     * guard.
     */
    public void setMainWindow(Stage mainWindow) {
        this.mainWindow = mainWindow;
        config.setMainStage(mainWindow);
        if (config.isDebug()) {
            mainWindow.setTitle("DorveVik - Owner mode. ver. " + config.getVersion());
        }
        // Consuming the close request keeps the window open while the container reports any item
        // uploading. Otherwise shutdownNow stops the keyword and description executors so their
        // threads do not keep running after the window closes. Those static executors cannot
        // accept work again afterwards.
        mainWindow.setOnCloseRequest((WindowEvent event) -> {
            if (itemContainer.someoneIsUploading()) {
                new SystemMessage(mainWindow, "Some files are uploading.").show();
                event.consume();
            } else {
                TaskServices.executorServicePickKeywords.shutdownNow();
                TaskServices.executorServicePickDescription.shutdownNow();
                if (config.isDebug()) {
                    if (config.isSaveState().get()) {
                        saveState();
                    }
                }
            }
        });
    }

    private void saveState() {
    }

    @FXML
    protected void initialize() {

        // Binds the spell checker's on/off state to the spell-checking setting on a worker thread,
        // so the first load does not block the FX thread.
        new ServiceDictionaryLoad().restart();

        //Init Release note
        if (config.isFirstRun()) {
            try {
                // Shown only on first run. Any exception while loading the note becomes a
                // ten-second notification, so startup continues.
                new ReleaseNote(anchorCenterPane, getClass().getResource(config.getReleaseNoteUrl()));
            } catch (Exception e) {
                new NotificationPane(anchorCenterPane, "Can't show Release Note.").show(PixelTimes.TEN_SECONDS);
            }
        }

        //Check update
        if (config.isCheckUpdate().get()) {
            // Compares the running version against the published one; the empty map is passed as
            // the service's extra argument.
            ServiceCheckUpdate serviceCheckUpdate = new ServiceCheckUpdate(config.getVersion(), new HashMap<>());
            serviceCheckUpdate.setOnSucceeded((WorkerStateEvent workerStateEvent) -> {
                // A true value means a newer version exists. The Download button opens the home
                // URL and hides the notification; otherwise setAutoHide(10000) hides it on its
                // own.
                if (serviceCheckUpdate.getValue()) {
                    //Show new version
                    Button btnDownload = new Button("Download");
                    NotificationPane notification = new NotificationPane(anchorCenterPane, STR_UPDATE, btnDownload);
                    btnDownload.setOnAction((ActionEvent downloadEvent) -> {
                        dorveVik.getHostServices().showDocument(config.getHomeUrl());
                        notification.hide();
                    });
                    notification.setAutoHide(10000);
                    notification.show();
                }
            });
            // restart is called on the FX thread, and a Service reports state changes back on that
            // thread. The failure handler set just after is therefore in place before any failure
            // can be delivered.
            serviceCheckUpdate.restart();
            serviceCheckUpdate.setOnFailed((WorkerStateEvent e) -> {
                Exception pixelException = (Exception) serviceCheckUpdate.getException();
                // With no exception the message ends right after the colon. Otherwise the
                // exception's message follows on a new line.
                String extraMessage = (pixelException != null) ? "\n" + pixelException.getMessage() : "";
                new NotificationPane(anchorCenterPane, STR_UPDATE_NO + ": " + extraMessage, null).show();
            });
        }

        // The converter gets its own copy of the template names, so changes it makes to the list
        // do not reach the configuration's collection.
        converterCsv.setCsvList(new ArrayList<>(config.getCsvTemplateNames()));
        // A double click on the CSV label opens the converter, but only in debug mode.
        csvLabel.addEventHandler(MouseEvent.MOUSE_PRESSED, (event) -> {
            if (event.getClickCount() == 2) {
                if (config.isDebug()) {
                    converterCsv.show();
                }
            }
        });
        // The cast requires anchorCenterPane's parent to be a BorderPane, as the FXML lays it out.
        // Key and size listeners go on that root.
        BorderPane root = (BorderPane) anchorCenterPane.getParent();
        //KeyCombinations
        root.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (PixelKeyCombination.keyCombinationCommandA.match(event)
                    || PixelKeyCombination.keyCombinationControlA.match(event)) {
                if (!(event.getTarget() instanceof TextArea) && !(event.getTarget() instanceof TextField)) {
                    selectAll.fire();
                }
            } else if (PixelKeyCombination.keyCombinationCommandS.match(event)
                    || PixelKeyCombination.keyCombinationControlS.match(event)) {
                saveSelected.fire();
            } else if (PixelKeyCombination.keyCombinationCommandE.match(event)
                    || PixelKeyCombination.keyCombinationControlE.match(event)) {
                exportCsv.fire();
            } else if (PixelKeyCombination.keyCombinationCommandD.match(event)
                    || PixelKeyCombination.keyCombinationControlD.match(event)) {
                removeSelected.fire();
            } else if (PixelKeyCombination.keyCombinationCommandI.match(event)
                    || PixelKeyCombination.keyCombinationControlI.match(event)) {
                importCsv.fire();
            } else if (PixelKeyCombination.keyCombinationCommandK.match(event)
                    || PixelKeyCombination.keyCombinationControlK.match(event)) {
                // For each selected item, the item is deselected and keyword picking starts on it.
                itemContainer.selectionGetAll().forEach((pixelItem) -> {
                    pixelItem.isSelectedProperty().set(false);
                    pixelItem.pickKeywords();
                });

            } else if (PixelKeyCombination.keyCombinationCommandZ.match(event)
                    || PixelKeyCombination.keyCombinationControlZ.match(event)) {
            } else if (PixelKeyCombination.keyCombinationCommandR.match(event)
                    || PixelKeyCombination.keyCombinationControlR.match(event)) {
                // Opens the release note only if none is already among the center pane's children,
                // so repeated presses do not stack copies.
                if (anchorCenterPane.getChildren().stream().noneMatch((n) -> (n instanceof ReleaseNote))) {
                    new ReleaseNote(anchorCenterPane, getClass().getResource(config.getReleaseNoteUrl()));
                }
            }
        });

        // The horizontal bar is turned off and content fits the width, so item cards wrap to the
        // window width instead of scrolling sideways.
        scrollPane.setFitToWidth(true);
        //Fix effect
        scrollPane.setEffect(null);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setContent(vboxItemPane);
        AnchorPane.setRightAnchor(filterScroll, 80d);
        // Keeps the center pane at least as wide as the root and centres the converter
        // horizontally. For example, a root 1200 wide and a converter 400 wide give layoutX = 600
        // - 200 = 400.
        root.widthProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            anchorCenterPane.setMinWidth(newValue.doubleValue());
            converterCsv.setLayoutX(root.getWidth() / 2 - converterCsv.getWidth() / 2);
        });
        root.heightProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            scrollPane.setPrefHeight(newValue.doubleValue() - HEIGHT_TOP_PANE);
        });
        // Shift-press extends the selection: the selected state of the last updated item is copied
        // to every item between it and the pressed card, both ends included. With anchor 2 and
        // click 5 the sublist is (2, 6), covering items 2 to 5. With anchor 5 and click 2 the
        // sublist is (2, 5), covering 2 to 4; item 5 already has that state. Consuming the event
        // keeps the card's own press handler from toggling it again.
        vboxItemPane.addEventFilter(MouseEvent.MOUSE_PRESSED, (MouseEvent event) -> {
            //For select distant elements
            if (event.isShiftDown()) {
                if (!itemContainer.selectionIsEmpty()) {
                    // Indices come from the filtered list, so the range covers only visible cards.
                    // Items hidden by a filter keep their state.
                    int anchorIndex = itemContainer.filteredIndexOf(itemContainer.selectionGetLastUpdated());
                    // clickedIndex is the index of the PixelItem that holds the pressed node, at any depth. A
                    // press on no card leaves the selection and the event as they are.
                    int clickedIndex = -1;
                    boolean wasSelected = itemContainer.selectionGetLastUpdated().isSelected();
                    Node n = (Node) event.getTarget();
                    while (n != null && !(n instanceof PixelItem)) {
                        n = n.getParent();
                    }
                    if (n instanceof PixelItem) {
                        clickedIndex = itemContainer.filteredIndexOf(n);
                    } else {
                        return;
                    }
                    List<PixelItem> subList;
                    if (anchorIndex > clickedIndex) {
                        subList = itemContainer.filteredSubList(clickedIndex, anchorIndex);
                    } else {
                        subList = itemContainer.filteredSubList(anchorIndex, clickedIndex + 1);
                    }
                    for (PixelItem pi : subList) {
                        pi.setSelected(wasSelected);
                    }
                    event.consume();
                }
            }
        });
        linkPixestocks.setOnAction((ActionEvent event) -> dorveVik.getHostServices().showDocument(config.getHomeUrl()));
        //Listeners for update status pane
        itemContainer.addListener(c -> {
            Platform.runLater(this::updateStatusPane);
        });
        itemContainer.selectedAddListener(c -> {
            Platform.runLater(this::updateStatusPane);
        });
        // Only presses on the bare top bar, where the target is an AnchorPane, take focus back to
        // the centre and close the filter list and the converter. Presses on buttons and labels in
        // the bar are left alone.
        topAnchorPane.addEventFilter(MouseEvent.MOUSE_PRESSED, (MouseEvent event) -> {
            if (event.getTarget() instanceof AnchorPane) {
                anchorCenterPane.requestFocus();
                filterList.hide();
                converterCsv.hide();
            }
        });
        //Add filter for load files via opendialog
        FileChooser.ExtensionFilter imageFilter = new FileChooser.ExtensionFilter("Media files (*.jpg, *.eps, *.mov, *.mp4)", "*.jpg", "*.eps", "*.mov", "*.mp4");
        // The extension filter applies only to the chooser. Dropped files go through
        // isSupportedExtension instead.
        fileChooser.getExtensionFilters().add(imageFilter);
        //Event two mouse press for load images
        anchorCenterPane.addEventFilter(MouseEvent.MOUSE_PRESSED, (MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                if ((event.getTarget()).equals(anchorCenterPane) || (event.getTarget()).equals(dropLabelPane)
                        || (event.getTarget()).equals(vboxItemPane)
                        || (event.getTarget() instanceof Text && ((Text) event.getTarget()).getText().equals("Drop files or \ndouble click here"))) {
                    // Falls back to the home directory when the remembered directory cannot be
                    // read, for example after it was deleted.
                    File userDirectory = new File(config.getLastFileDir());
                    if (!userDirectory.canRead()) {
                        userDirectory = new File(config.getHomeDir());
                    }
                    fileChooser.setInitialDirectory(userDirectory);

                    List<File> list = fileChooser.showOpenMultipleDialog(anchorCenterPane.getScene().getWindow());
                    if (list != null) {

                        // Each load gets its own single-thread executor. shutdown after submit
                        // lets that one task run to the end and then frees the thread. The
                        // remembered directory becomes the parent of the first chosen file.
                        ExecutorService executorToLoadItems = TaskServices.newSingleThreadExecutor();
                        executorToLoadItems.submit(loadPixelItems(list));
                        executorToLoadItems.shutdown();
                        config.setLastFileDir(list.get(0).getParent());
                    }
                }
            } else {
                anchorCenterPane.requestFocus();
                filterList.hide();
            }
        });
        //Events for drag-n-drop
        anchorCenterPane.setOnDragOver((DragEvent event) -> {
            if (dropLabelPane.isVisible()) {
                // The highlight is added on every drag-over event, so the style class can be added
                // more than once. drag-exit clears the whole class list on the label, and removes
                // every occurrence from the pane.
                dropLabelPane.getStyleClass().add("tile-pane");
            } else {
                anchorCenterPane.getStyleClass().add("tile-pane");
            }
            /* data is dragged over the target */
            Dragboard db = event.getDragboard();
            // Only drags that carry an image or files are accepted. Others show no drop cursor, so
            // no drop event follows.
            if (db.hasImage() || db.hasFiles()) {
                event.acceptTransferModes(TransferMode.ANY);
            }
            event.consume();
        });
        // Restores the drop label's single style class, or strips every highlight class from the
        // pane. This undoes the repeated additions made during drag-over.
        anchorCenterPane.setOnDragExited((DragEvent event) -> {
            if (dropLabelPane.isVisible()) {
                dropLabelPane.getStyleClass().clear();
                dropLabelPane.getStyleClass().add("label-drop");
            } else {
                anchorCenterPane.getStyleClass().removeAll("tile-pane");
            }
            event.consume();
        });
        // The highlight is reset before the files are read, so it clears even when nothing in the
        // drop is accepted.
        anchorCenterPane.setOnDragDropped((DragEvent event) -> {
            if (dropLabelPane.isVisible()) {
                dropLabelPane.getStyleClass().clear();
                dropLabelPane.getStyleClass().add("label-drop");
            } else {
                anchorCenterPane.getStyleClass().removeAll("tile-pane");
            }
            Dragboard db = event.getDragboard();
            // Drops accept jpg, mov and mp4 only. The chooser also offers eps, but
            // isSupportedExtension drops eps files from a drop. An image without files matches
            // nothing. When nothing matches, the drop is not marked complete.
            List<File> filteredFileList = (db.hasFiles() ? db.getFiles() : List.<File>of()).stream().filter((f) -> isSupportedExtension(f.getName())).collect(Collectors.toList());
            // Accepted files load just as after the chooser, on a one-thread executor that stops
            // after the task.
            if (!filteredFileList.isEmpty()) {
                ExecutorService executorToLoadItems = TaskServices.newSingleThreadExecutor();
                executorToLoadItems.submit(loadPixelItems(filteredFileList));
                executorToLoadItems.shutdown();
                event.setDropCompleted(true);
            }
        });
        //Others actions
        //Select all pixel item in treepane.
        selectAll.setOnAction((ActionEvent event) -> {
            if (selectAll.getText().equals(ALL_SELECT) && vboxItemPane.getChildren().size() > 0) {
                for (int i = 0; i < itemContainer.filteredSize(); i++) {
                    itemContainer.filteredGet(i).isSelectedProperty().set(true);
                }
            } else {
                itemContainer.selectionClear();
            }
        });
        //FilterList
        filters.addListener((SetChangeListener.Change<? extends String> filter) -> {
            itemContainer.filter(itemContainer.addFilter(filters, defaultPredicates));
        });
        filterRefreshBtn.setOnAction((event) -> {
            itemContainer.filter(itemContainer.addFilter(filters, defaultPredicates));
        });
        // Suggestions follow the map's insertion order.
        predicateNames.addAll(defaultPredicates.entrySet().stream()
                .map(Map.Entry::getKey)
                .collect(Collectors.toList()));
        // Starts with every name visible. The filter field's listener swaps in a substring
        // predicate.
        FilteredList<String> filteredData = new FilteredList<>(predicateNames, s -> true);
        filterList.setItems(filteredData);
        // Picking a suggestion adds a chip if fewer than three filters are active and the name is
        // not already active. runLater defers the change until after the selection notification.
        // The field is removed and added again so it stays the last child, which the Backspace
        // handler relies on.
        filterList.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            if (filters.size() < 3) {
                if (newValue != null) {
                    Platform.runLater(() -> {
                        Filter f = new Filter(newValue);
                        if (!filters.contains(f.getText())) {
                            filters.add(f.getText());
                            filterPane.getChildren().add(f);
                            //Keep in stay always on right
                            filterPane.getChildren().remove(filterField);
                            filterField.setText("");
                            filterPane.getChildren().add(filterField);
                            filterList.hide();
                        }
                    });
                }
            }
        });
        // Narrows the suggestions with a case-sensitive substring test: "video" matches "videos",
        // while "Video" matches nothing. The field is then resized to fit its text: text width
        // plus left and right padding plus 2. For example, 40 pixels of text with padding 7 on
        // each side gives 56.
        filterField.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            Platform.runLater(() -> {
                String filter = filterField.getText();
                if (filter == null || filter.length() == 0) {
                    filteredData.setPredicate(s -> true);
                } else {
                    filteredData.setPredicate(s -> s.contains(filter));
                }
                Text text = new Text(newValue);
                text.setFont(filterField.getFont());
                double width = text.getLayoutBounds().getWidth() // This big is the Text in the TextField
                        + filterField.getPadding().getLeft() + filterField.getPadding().getRight() // Add the padding of the TextField
                        + 2d; // Add some spacing
                filterField.setPrefWidth(width);
                filterField.positionCaret(filterField.getCaretPosition());
            });
        });
        // Enter, comma or paste commits a filter. If exactly one suggestion remains, it is taken.
        // Otherwise the text must equal a full name. For example, "image" leaves only "images" and
        // adds it. "size > 1" leaves four size names and matches none exactly, so nothing is
        // added. The three-filter limit still applies.
        filterField.addEventFilter(KeyEvent.KEY_PRESSED, (final KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.COMMA
                    || PixelKeyCombination.keyCombinationCommandV.match(event) || PixelKeyCombination.keyCombinationControlV.match(event)) {
                if (filters.size() < 3) {
                    if (filteredData.size() == 1) {
                        Platform.runLater(() -> {
                            Filter f = new Filter(filteredData.get(0));
                            if (!filters.contains(f.getText())) {
                                filters.add(f.getText());
                                filterPane.getChildren().add(f);
                                //Keep in stay always on right
                                filterPane.getChildren().remove(filterField);
                                filterField.setText("");
                                filterPane.getChildren().add(filterField);
                            }
                        });
                    } else if (predicateNames.contains(filterField.getText())) {
                        Platform.runLater(() -> {
                            Filter f = new Filter(filterField.getText());
                            if (!filters.contains(f.getText())) {
                                filters.add(f.getText());
                                filterPane.getChildren().add(f);
                                //Keep in stay always on right
                                filterPane.getChildren().remove(filterField);
                                filterField.setText("");
                                filterPane.getChildren().add(filterField);
                            }
                        });
                    }
                }
            }
        });
        // Added children trigger an immediate layout so the field wraps at once. When a Filter
        // chip is removed, its name is dropped from filters, which in turn reapplies the container
        // filter. Only the first removed node of each change is examined.
        filterPane.getChildren().addListener((ListChangeListener.Change<? extends Node> c) -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    filterPane.layout();
                }
                if (c.wasRemoved()) {
                    if (c.getRemoved().get(0) instanceof Filter) {
                        Platform.runLater(() -> {
                            Filter f = (Filter) c.getRemoved().get(0);
                            filters.remove(f.getText());
                        });
                    }
                }
            }
        });
        // Any press on the chip area focuses the field and opens the suggestion list, and the
        // event is consumed. Presses on a Path node are let through to their own handlers.
        filterPane.addEventFilter(MouseEvent.MOUSE_PRESSED, (MouseEvent event) -> {
            if (!(event.getTarget() instanceof Path)) {
                Platform.runLater(() -> {
                    filterField.requestFocus();
                    filterPane.layout();
                    filterList.show();
                });
                event.consume();
            }
        });
        // Backspace in an empty field removes the child just before the field, which is the last
        // chip. For example, [chipA, chipB, field] removes index 1, chipB. The children listener
        // then drops its name from filters. The size check skips the removal when only the field
        // remains.
        filterPane.addEventFilter(KeyEvent.KEY_PRESSED, (KeyEvent event) -> {
            if (event.getCode() == KeyCode.BACK_SPACE && filterField.getText().length() == 0) {
                Platform.runLater(() -> {
                    if (filterPane.getChildren().size() >= 2) {
                        //Delete last filter, the field stays last
                        filterPane.getChildren().remove(filterPane.getChildren().size() - 2);
                    }
                });
            }
        });
        // Saves the selected items with ServiceSavePixelItems. The service's value is the number
        // of files written, and the success notice reports it.
        saveSelected.setOnAction((ActionEvent event) -> {
            if (itemContainer.selectionIsEmpty()) {
                new NotificationPane(anchorCenterPane, "There are not selected media.", null).show(PixelTimes.THREE_SECONDS);
            } else {
                try {
                    // The button stays disabled until saving ends. A failed save also hides the
                    // indicator, gives the button back and says so.
                    saveSelected.setDisable(true);
                    ProgressIndicatorPane ps = new ProgressIndicatorPane("Saved.");
                    ps.setParent(stackProgresses);
                    ps.setVisible(true);
                    stackProgresses.toFront();
                    // The service is built from the container's selected items, read once when it
                    // is created.
                    ServiceSavePixelItems serviceSavePixelItems = new ServiceSavePixelItems(itemContainer.selectedCollectionToSave());
                    ps.getIndicator().progressProperty().bind(serviceSavePixelItems.progressProperty());
                    serviceSavePixelItems.setOnSucceeded(workerEvent -> {
                        int i = serviceSavePixelItems.getValue();
                        ps.getIndicator().progressProperty().unbind();
                        ps.setVisible(false);
                        new NotificationPane(anchorCenterPane, "Changes have been saved into " + i + " files.", null, PixelTimes.TWO_SECONDS).show();
                        saveSelected.setDisable(false);
                    });
                    serviceSavePixelItems.setOnFailed(workerEvent -> {
                        ps.getIndicator().progressProperty().unbind();
                        ps.setVisible(false);
                        new NotificationPane(anchorCenterPane, "Failed to save changes: " + serviceSavePixelItems.getException().getMessage(), null).show();
                        saveSelected.setDisable(false);
                    });
                    serviceSavePixelItems.restart();
                } catch (Exception e) {
                    new SystemMessage(mainWindow, e.getMessage()).show();
                }
            }
        });

        // The button toggles. When its text is "upload" it starts a batch, and in any other case
        // it cancels the batch last started. runLater runs this after the current event has
        // finished.
        uploadSelected.setOnAction((ActionEvent event) -> {
            if (itemContainer.selectionIsEmpty()) {
                new NotificationPane(anchorCenterPane, "There are not selected media.", null).show(PixelTimes.THREE_SECONDS);
            } else {
                Platform.runLater(() -> {
                    try {
                        if (uploadSelected.getText().equals("upload")) {
                            // When the setting is on, firing save starts the save service before
                            // the upload tasks are built.
                            if (config.isSaveBeforeUpload().get()) {
                                saveSelected.fire();
                            }
                            tasks = new ArrayList<>();
                            List<PixelItem> itemsToUpload = itemContainer.selectedCollectionToUpload();
                            //There are not files?
                            if (itemsToUpload.size() > 0) {
                                // One fixed pool, sized by the configured number of FTP
                                // connections, runs every task of the batch. There is one task per
                                // enabled agency per item. For example, 2 enabled agencies, 3
                                // items and 2 connections give 6 tasks, at most 2 running at once.
                                // shutdown lets the queued tasks finish and then ends the pool.
                                ThreadPoolExecutor executorFtpUpload = (ThreadPoolExecutor) TaskServices.newFixedThreadExecutor(config.getNumberOfFtpConnection().get());
                                for (AgencyConfig ac : config.getAgencies()) {
                                    if (ac.isEnable()) {
                                        for (PixelItem pi : itemsToUpload) {
                                            Task uploadTask = createUploadTask(pi, ac);
                                            tasks.add(uploadTask);
                                            executorFtpUpload.submit(uploadTask);
                                        }
                                    }
                                }
                                executorFtpUpload.shutdown();
                                // With no enabled agency no task exists, so the button keeps the
                                // upload text.
                                if (tasks.size() > 0) {
                                    uploadSelected.setText("cancel");
                                }
                            }
                        } else {
                            // cancel(false) does not interrupt running transfers. Each task moves
                            // to cancelled, and its cancel handler closes its FTP connection and
                            // resets the button once no uploads remain.
                            for (int i = 0; i < tasks.size(); i++) {
                                tasks.get(i).cancel(false);
                            }
                            uploadSelected.setText("upload");
                        }
                    } catch (Exception e) {
                        new SystemMessage(mainWindow, e.getMessage()).show();
                    }
                });
            }
        });

        //Remove selected files from list.
        removeSelected.setOnAction((ActionEvent event) -> {
            if (itemContainer.selectionIsEmpty()) {
                new NotificationPane(anchorCenterPane, "There are not selected media.", null).show(PixelTimes.THREE_SECONDS);
            } else {
                try {
                    removeSelected.setDisable(true);
                    ProgressIndicatorPane ps = new ProgressIndicatorPane();
                    ps.setParent(stackProgresses);
                    ps.setVisible(true);
                    stackProgresses.toFront();
                    // The list is handed to the service, which clears it when it finishes.
                    List<PixelItem> forDelete = itemContainer.selectedCollectionToDelete();
                    //Delete images asynchronously
                    ServiceUnLoadPixelItems serviceUnLoadPixelItems = new ServiceUnLoadPixelItems(forDelete);
                    ps.getIndicator().progressProperty().bind(serviceUnLoadPixelItems.progressProperty());
                    serviceUnLoadPixelItems.setOnSucceeded(workerEvent -> {
                        removeSelected.setDisable(false);
                        serviceUnLoadPixelItems.getValue();
                        ps.getIndicator().progressProperty().unbind();
                        ps.setVisible(false);
                        // Requests a garbage collection once the removed items are no longer
                        // referenced by the container.
                        System.gc();
                    });
                    serviceUnLoadPixelItems.restart();

                } catch (Exception e) {
                    new SystemMessage(mainWindow, e.getMessage()).show();
                }
            }
        });

        //Export to CSV file
        exportCsv.setOnAction((ActionEvent event) -> {
            if (itemContainer.selectionIsEmpty()) {
                new NotificationPane(anchorCenterPane, "There are not selected media.", null).show(PixelTimes.THREE_SECONDS);
            } else {
                if (config.isCsvExportWindowProperty().get()) {
                    if (config.isSettingPaneShown().get()) {
                        turnSettingsPane();
                    }
                    new CsvExportPane(anchorCenterPane);
                } else {
                    try {
                        DirectoryChooser csvExportDirChooser = new DirectoryChooser();
                        // The last export directory is used if readable, otherwise the home
                        // directory.
                        File userDirectory = new File(config.getLastSaveFileDir());
                        if (!userDirectory.canRead()) {
                            userDirectory = new File(config.getHomeDir());
                        }
                        csvExportDirChooser.setInitialDirectory(userDirectory);
                        csvExportDirChooser.setTitle("Export CSV files.");
                        File fileCsv = csvExportDirChooser.showDialog(anchorCenterPane.getScene().getWindow());
                        if (fileCsv != null) {
                            ProgressIndicatorPane ps = new ProgressIndicatorPane();
                            ps.setParent(stackProgresses);
                            ps.setVisible(true);
                            stackProgresses.toFront();
                            CsvExportService serviceExportCsv = new CsvExportService(fileCsv, config.getCsvTemplatesCollection(), itemContainer.getSelectedMedia(), "");
                            ps.getIndicator().progressProperty().bind(serviceExportCsv.progressProperty());
                            serviceExportCsv.setOnSucceeded((WorkerStateEvent e) -> {
                                serviceExportCsv.getValue();
                                ps.getIndicator().progressProperty().unbind();
                                ps.setVisible(false);
                                Platform.runLater(() -> new NotificationPane(anchorCenterPane, "The CSV Export has been successfully completed.", null, PixelTimes.THREE_SECONDS).show());
                            });
                            serviceExportCsv.setOnFailed((WorkerStateEvent e) -> {
                                serviceExportCsv.getValue();
                                ps.getIndicator().progressProperty().unbind();
                                ps.setVisible(false);
                                Exception pixelException = (Exception) serviceExportCsv.getException();
                                String extraMessage = (pixelException != null) ? "\n" + pixelException.getMessage() : "";
                                Platform.runLater(() -> new NotificationPane(anchorCenterPane, "Failed export to CSV file: " + extraMessage, null).show());
                            });
                            serviceExportCsv.setOnCancelled((WorkerStateEvent e) -> {
                                serviceExportCsv.getValue();
                                ps.getIndicator().progressProperty().unbind();
                                ps.setVisible(false);
                                Exception pixelException = (Exception) serviceExportCsv.getException();
                                String extraMessage = (pixelException != null) ? "\n" + pixelException.getMessage() : "";
                                Platform.runLater(() -> new NotificationPane(anchorCenterPane, "Failed export to CSV file: " + extraMessage, null).show());
                            });
                            // setExecutor must come before restart so the service's task runs on
                            // this executor. shutdown right after lets that single task finish and
                            // then ends the thread.
                            ExecutorService executorSaveFile = TaskServices.newSingleThreadExecutor();
                            serviceExportCsv.setExecutor(executorSaveFile);
                            serviceExportCsv.restart();
                            executorSaveFile.shutdown();
                            // The chosen directory becomes the default for the next export.
                            config.setLastSaveFileDir(fileCsv.toString()); //Set as default dir
                        }
                    } catch (Exception exc) {
                        new NotificationPane(anchorCenterPane, exc.getMessage(), null).show();
                    }
                }
            }
        });
        //Import from CSV file
        importCsv.setOnAction((ActionEvent event) -> {
            if (itemContainer.isEmpty()) {
                new NotificationPane(anchorCenterPane, "There are not media.", null).show(PixelTimes.THREE_SECONDS);
            } else {
                if (config.isSettingPaneShown().get()) {
                    turnSettingsPane();
                }
                FileChooser csvFileChooser = new FileChooser();
                FileChooser.ExtensionFilter csvFilter = new FileChooser.ExtensionFilter("CSV files (*.csv, *.txt)", "*.csv", "*.txt");
                csvFileChooser.getExtensionFilters().add(csvFilter);
                // Shares the remembered directory with the media chooser, and the chosen file's
                // parent replaces it.
                File fileDirectory = new File(config.getLastFileDir());
                if (!fileDirectory.canRead()) {
                    fileDirectory = new File(config.getHomeDir());
                }
                csvFileChooser.setInitialDirectory(fileDirectory);
                csvFileChooser.setTitle("Import CSV files.");
                File csvFile = csvFileChooser.showOpenDialog(mainWindow);
                if (csvFile != null) {
                    config.setLastFileDir(csvFile.getParent());
                    new CsvImportPane(csvFile, anchorCenterPane);
                }
            }
        });
        // A double click on the application name shows its version.
        appName.addEventFilter(MouseEvent.MOUSE_PRESSED, (MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                new SystemMessage(mainWindow, "The Stock Uploader.\nVersion: " + config.getVersion() + " Beta.").show();
            }
        });

        // The settings pane is built before the item list is moved to the front and bound to the
        // container's filtered content.
        initSettingsPane();
        vboxItemPane.toFront();
        itemContainer.bindFilteredContent(vboxItemPane.getChildren());
    }

    /**
     * Builds the three-line settings button and the animated highlight behind the tab headers. It
     * loads the saved agency panes and wires the add, enable-all and expand-all buttons.
     */
    private void initSettingsPane() {
        settingsPane.getStyleClass().add("settings-pane");
        Path path = new Path();
        // Each line runs from x 5 to x 30, 25 pixels long. The second and third sit 8 and 16
        // pixels lower, and each gets a random colour.
        path.getElements().addAll(new MoveTo(5, 0), new LineTo(30, 0));
        path.setStrokeWidth(2);
        path.setStroke(PixelColors.getRandomColor());
        Path path2 = new Path();
        path2.getElements().addAll(new MoveTo(5, 0), new LineTo(30, 0));
        path2.setStrokeWidth(2);
        path2.setLayoutY(8);
        path2.setStroke(PixelColors.getRandomColor());
        Path path3 = new Path();
        path3.getElements().addAll(new MoveTo(5, 0), new LineTo(30, 0));
        path3.setStrokeWidth(2);
        path3.setLayoutY(16);
        path3.setStroke(PixelColors.getRandomColor());

        Group shape = new Group(path, path2, path3);
        settingsBtn.setText("");
        settingsBtn.setGraphic(shape);
        settingsBtn.setOnAction((ActionEvent event) -> {
            turnSettingsPane();
        });

        //Animation Tabs
        Rectangle rectSelectionTab = new Rectangle(41, 10, 160, 30);
        rectSelectionTab.setArcHeight(30);
        rectSelectionTab.setArcWidth(30);
        rectSelectionTab.getStyleClass().add("tab-header-rectangle");
        settingsPane.getChildren().add(rectSelectionTab);
        rectSelectionTab.toBack();
        TranslateTransition onTransition = new TranslateTransition(Duration.millis(350), rectSelectionTab);
        TranslateTransition offTransition = new TranslateTransition(Duration.millis(350), rectSelectionTab);
        //Animate the header tabs with a fade trick
        FadeTransition fadeTransition = new FadeTransition(Duration.millis(300), rectSelectionTab);
        fadeTransition.setFromValue(1.0d);
        fadeTransition.setToValue(0.4d);
        fadeTransition.setCycleCount(2);
        fadeTransition.setAutoReverse(true);
        // Selecting the tab whose id is "tabSettings" slides the pill 176 pixels right; any other
        // tab slides it back to 0. During the slide the fade dips from 1.0 to 0.4 and back over
        // two auto-reversed cycles. Every tab needs a non-null id, since getId is compared
        // directly.
        tabsPane.getSelectionModel().selectedItemProperty()
                .addListener((ObservableValue<? extends Tab> observable, Tab oldValue, Tab newValue) -> {
                    Platform.runLater(() -> {
                        if (newValue.getId().equals("tabSettings")) {
                            onTransition.setToX(176);
                            onTransition.play();
                            fadeTransition.play();
                        } else {
                            offTransition.setToX(0);
                            offTransition.play();
                            fadeTransition.play();
                        }
                    });
                });

        //Show saved agencies and add new ones
        Platform.runLater(()
                -> {
            for (AgencyConfig agencyConfig : config.getAgencies()) {
                addNewAgency(agencyConfig);
            }
        });
        addAgency.setOnAction((ActionEvent event)
                -> {
            Platform.runLater(() -> {
                addNewAgency(null);
            });
        });

        // Toggles every agency's enabled flag together. Each change fires the enable listener from
        // addNewAgency, which saves that agency through editAgency.
        allEnable.setOnAction((ActionEvent event)
                -> {
            if (allEnable.getText().equals("enable")) {
                for (AgencyConfig agencyConfig : config.getAgencies()) {
                    agencyConfig.setEnable(true);
                }
                allEnable.setText("disable");
            } else {
                for (AgencyConfig agencyConfig : config.getAgencies()) {
                    agencyConfig.setEnable(false);
                }
                allEnable.setText("enable");
            }
        });
        // Expands or collapses every AgencyPane in the list. Other kinds of children are skipped.
        allExpand.setOnAction((ActionEvent event)
                -> {
            if (allExpand.getText().equals("expand")) {
                for (Node n : agencyVbox.getChildren()) {
                    if (n instanceof AgencyPane) {
                        ((AgencyPane) n).getTitledPane().setExpanded(true);
                    }
                }
                allExpand.setText("collapse");
            } else {
                for (Node n : agencyVbox.getChildren()) {
                    if (n instanceof AgencyPane) {
                        ((AgencyPane) n).getTitledPane().setExpanded(false);
                    }
                }
                allExpand.setText("expand");
            }
        });

    }

    /**
     * Toggles the settings pane according to the shown flag in the configuration. The flag is
     * flipped at once, before any animation runs, so an immediate second call reverses direction.
     * Each direction slides and fades the pane and eases the item list's left padding in 1-pixel
     * steps, posted to the FX thread from a worker.
     */
    private void turnSettingsPane() {
        FadeTransition fadeOn = new FadeTransition(new Duration(200), settingsPane);
        fadeOn.setFromValue(0.0);
        fadeOn.setToValue(0.95);

        FadeTransition fadeOff = new FadeTransition(new Duration(100), settingsPane);
        fadeOff.setFromValue(1.0);
        fadeOff.setToValue(0.0);

        TranslateTransition closeNav = new TranslateTransition(new Duration(300), settingsPane);
        // Closing slides the pane to x equal to the centre pane's width; rate 1.1 makes the 300 ms
        // slide take about 273 ms. Opening slides it to minus its own width; rate 1.3 makes the
        // 200 ms slide take about 154 ms.
        closeNav.setToX(anchorCenterPane.getWidth());
        closeNav.setRate(1.1);
        TranslateTransition openNav = new TranslateTransition(new Duration(200), settingsPane);
        openNav.setRate(1.3);

        // The drop shadow is applied only after fading in. Closing removes it first.
        fadeOn.setOnFinished((ActionEvent event) -> {
            settingsPane.setEffect(PixelEffects.dropShadowSettings);
        });
        if (config.isSettingPaneShown().get()) {

            Platform.runLater(()
                    -> {
                settingsPane.setEffect(null);
                new Service<Boolean>() {
                    @Override
                    protected Task<Boolean> createTask() {
                        return new Task<Boolean>() {
                            @Override
                            protected Boolean call() throws Exception {
                                // JavaFX expects play() on the FX thread, so the Task hands
                                // the animations to it.
                                Platform.runLater(() -> {
                                    closeNav.play();
                                    fadeOff.play();
                                });
                                return true;
                            }
                        };
                    }
                }.restart();
                new Service<Boolean>() {
                    @Override
                    protected Task<Boolean> createTask() {
                        return new Task<Boolean>() {
                            @Override
                            protected Boolean call() throws Exception {
                                // Slides the item list by padding from -150 to 0, one pixel per
                                // step. The delay starts at 4 ms and drops by 1 every 10 steps,
                                // down to 1 ms, which eases the slide. Each padding step is set
                                // on the FX thread.
                                for (int i = -150, j = 4; i < 0; i++) {
                                    try {
                                        Thread.sleep(j);
                                    } catch (InterruptedException ex) {
                                        PixelConfig.logger.log(Level.INFO, ex.getMessage(), ex);
                                    }
                                    Insets padding = new Insets(0, 0, 0, i);
                                    Platform.runLater(() -> vboxItemPane.setPadding(padding));
                                    if (i % 10 == 0) {
                                        if (j > 1) {
                                            j--;
                                        }
                                    }
                                }
                                return true;
                            }
                        };
                    }
                }.restart();
            });
            config.isSettingPaneShown().set(false);
        } else {

            Platform.runLater(()
                    -> {
                new Service<Boolean>() {
                    @Override
                    protected Task<Boolean> createTask() {
                        return new Task<Boolean>() {
                            @Override
                            protected Boolean call() throws Exception {
                                Platform.runLater(() -> {
                                    openNav.setToX(-settingsPane.getWidth());
                                    openNav.play();
                                    fadeOn.play();
                                });
                                return true;
                            }
                        };
                    }
                }.restart();

                new Service<Boolean>() {
                    @Override
                    protected Task<Boolean> createTask() {
                        return new Task<Boolean>() {
                            @Override
                            protected Boolean call() {
                                // Padding goes from 0 to -148 in 149 steps. At i = 0 the delay is
                                // 4 ms and then drops to 3 ms; it drops to 2 ms at -10 and to 1 ms
                                // at -20. That gives roughly 4 + 30 + 20 + 128 = 182 ms in all.
                                for (int i = 0, j = 4; i > -149; i--) {
                                    try {
                                        Thread.sleep(j);
                                    } catch (InterruptedException ex) {
                                        PixelConfig.logger.log(Level.INFO, ex.getMessage(), ex);
                                    }
                                    Insets padding = new Insets(0, 0, 0, i);
                                    Platform.runLater(() -> vboxItemPane.setPadding(padding));
                                    if (i % 10 == 0) {
                                        if (j > 1) {
                                            j--;
                                        }
                                    }
                                }
                                return true;
                            }
                        };
                    }
                }.restart();
            });
            config.isSettingPaneShown().set(true);
        }
    }

    /**
     * A null argument creates an agency with default values and registers it with the
     * configuration. An existing one is used as given. A listener on each field saves the agency
     * through editAgency on every change. Delete removes it from the configuration on a new
     * thread, then removes its pane on the FX thread.
     */
    private void addNewAgency(AgencyConfig agencyConfig) {
        AgencyConfig ac;
        if (agencyConfig != null) {
            ac = agencyConfig;
        } else {
            ac = new AgencyConfig();
            ac.setTitle("Untitled Agency");
            ac.setEnable(true);
            ac.setFtpAddress("");
            ac.setUserName("");
            ac.setPassword("");
            ac.setFtpPath("/");
            ac.setFtpConnections("1");
            ac.setColorString(config.getRandomColor().toString());
            config.addAgency(ac);
        }

        ac.getTitleProperty().addListener((observable, oldValue, newValue) -> {
            config.editAgency(ac);
        });
        ac.getFtpAddressProperty().addListener((observable, oldValue, newValue) -> {
            config.editAgency(ac);
        });
        ac.getUserNameProperty().addListener((observable, oldValue, newValue) -> {
            config.editAgency(ac);
        });
        ac.getPasswordProperty().addListener((observable, oldValue, newValue) -> {
            config.editAgency(ac);
        });
        ac.getFtpPathProperty().addListener((observable, oldValue, newValue) -> {
            config.editAgency(ac);
        });
        ac.getFtpConnectionsProperty().addListener((observable, oldValue, newValue) -> {
            config.editAgency(ac);
        });
        ac.getEnableProperty().addListener((observable, oldValue, newValue) -> {
            config.editAgency(ac);
        });
        ac.getSecureProperty().addListener((observable, oldValue, newValue) -> {
            config.editAgency(ac);
        });
        ac.getSFTPProperty().addListener((observable, oldValue, newValue) -> {
            config.editAgency(ac);
        });
        ac.getColorProperty().addListener((observable, oldValue, newValue) -> {
            config.editAgency(ac);
        });

        AgencyPane agencyPane = new AgencyPane(ac);
        agencyPane.getButtonDelete().setOnAction((event) -> {
            new Thread(() -> {
                config.removeAgency(agencyPane.getAgencyConfig());
                Platform.runLater(() -> {
                    agencyVbox.getChildren().remove(agencyPane);
                    agencyVbox.requestFocus();
                });
            }).start();
        });
        // Gaining focus marks this pane as the only selected one: every pane is unselected first,
        // then this one is selected. Losing focus unselects it.
        agencyPane.getFocusProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (newValue && !oldValue) {
                Platform.runLater(() -> {
                    agencyVbox.getChildren().forEach((ap) -> {
                        if (ap instanceof AgencyPane) {
                            ((AgencyPane) ap).setTitledPaneUnSelected();
                        }
                    });
                    agencyPane.setTitledPaneSelected();
                });
            } else {
                agencyPane.setTitledPaneUnSelected();
            }
        });

        agencyVbox.getChildren().add(agencyPane);
    }

    /**
     * Builds a progress overlay and an unstarted TaskLoadPixelItems, which the caller must submit
     * to an executor. On success, each new item's own upload button uploads that item to every
     * enabled agency, one at a time on a fresh single-thread executor.
     */
    private Task loadPixelItems(List<File> files) {
        ProgressIndicatorPane ps = new ProgressIndicatorPane();
        ps.setParent(stackProgresses);
        ps.setVisible(true);
        stackProgresses.toFront();
        TaskLoadPixelItems taskToLoadPixelItems = new TaskLoadPixelItems(files, anchorCenterPane);
        //Bindings progressbar and indicator
        ps.getIndicator().progressProperty().bind(taskToLoadPixelItems.progressProperty());
        taskToLoadPixelItems.setOnSucceeded((WorkerStateEvent event) -> {
            List<PixelItem> addedItems = taskToLoadPixelItems.getValue();
            addedItems.forEach((pi) -> {
                pi.getBtnUpload().setOnAction((ActionEvent buttonEvent) -> {
                    ExecutorService executorFtpUpload = TaskServices.newSingleThreadExecutor();
                    PixelConfig.getInstance().getAgencies().stream()
                            .filter(AgencyConfig::isEnable)
                            .forEach((ac) -> {
                                executorFtpUpload.submit(createUploadTask(pi, ac));
                            });
                    executorFtpUpload.shutdown();
                });
            });

            ps.getIndicator().progressProperty().unbind();
            ps.setVisible(false);
            // Hiding takes the overlay out of stackProgresses, its parent. It was never in
            // anchorCenterPane, so removing it from there has no effect.
            anchorCenterPane.getChildren().remove(ps);
        });
        taskToLoadPixelItems.setOnFailed((WorkerStateEvent event) -> {
            ps.getIndicator().progressProperty().unbind();
            ps.setVisible(false);
        });
        return taskToLoadPixelItems;
    }

    /**
     * Builds an FTP upload task for one item and agency, and adds its progress row to the item at
     * once, even while the task is still queued. Success, cancel and failure each unbind and
     * remove the row, notify the user, and reset the upload button when the container reports no
     * item uploading.
     */
    private Task createUploadTask(PixelItem pi, AgencyConfig ac) {
        ProgressIndicator progressIndicator = new ProgressIndicator();
        TaskFtpUpload uploadTask = new TaskFtpUpload(pi.getAbstractMedia(), ac, config.isFtpPercentageProgress());
        progressIndicator.setStyle("-fx-spin-enabled: false;");
        //Add upload item to bottom pane.
        UploadItem itemUpload = new UploadItem(ac.getTitle(), progressIndicator);
        pi.addUploadItem(itemUpload);

        progressIndicator.progressProperty().bind(uploadTask.progressProperty());
        itemUpload.bindProgressText(uploadTask.messageProperty());
        itemUpload.setServiceToCancelAction(uploadTask);

        uploadTask.setOnSucceeded((WorkerStateEvent event1) -> {
            // A non-null exception on success is reported as a failure to connect. Otherwise the
            // item gets the agency's colour mark and a success notice.
            Exception pixelException = (Exception) uploadTask.getException();
            progressIndicator.progressProperty().unbind();
            itemUpload.unbindProgressText();
            pi.removeUploadItem(itemUpload);
            if (pixelException == null) {
                pi.addMarkOnSelectPane(ac.getColor(), ac.getTitle());
                new NotificationPane(anchorCenterPane, pi.getAbstractMedia().getFileName()
                        + " was successfully uploaded to " + ac.getTitle() + ".", null, PixelTimes.THREE_SECONDS).show();
            } else {
                new NotificationPane(anchorCenterPane, pi.getAbstractMedia().getFileName()
                        + ": can not connect to " + ac.getTitle() + "\nReason: " + pixelException.getMessage() + ".", null).show();
            }
            if (0 == itemContainer.countInUploading()) {
                uploadSelected.setText("upload");
            }
        });
        uploadTask.setOnCancelled((WorkerStateEvent eventUpload) -> {
            uploadTask.tryCloseFtpConnection();
            progressIndicator.progressProperty().unbind();
            itemUpload.unbindProgressText();
            pi.removeUploadItem(itemUpload);
            Exception pixelException = (Exception) uploadTask.getException();
            String extraMessage = (pixelException != null) ? "\n" + pixelException.getMessage() : "";
            new NotificationPane(anchorCenterPane, pi.getAbstractMedia().getFileName()
                    + ": was cancelled " + ac.getTitle() + extraMessage, null, PixelTimes.THREE_SECONDS).show();
            if (0 == itemContainer.countInUploading()) {
                uploadSelected.setText("upload");
            }
        });
        uploadTask.setOnFailed((WorkerStateEvent e) -> {
            progressIndicator.progressProperty().unbind();
            itemUpload.unbindProgressText();
            pi.removeUploadItem(itemUpload);
            Exception pixelException = (Exception) uploadTask.getException();
            String extraMessage = (pixelException != null) ? "\n" + pixelException.getMessage() : "";
            new NotificationPane(anchorCenterPane, pi.getAbstractMedia().getFileName()
                    + ": failed upload to " + ac.getTitle() + extraMessage, null).show();
            if (0 == itemContainer.countInUploading()) {
                uploadSelected.setText("upload");
            }
        });
        return uploadTask;
    }

    /**
     * Sets the select button to "none" only when every item is selected and at least one exists.
     * The count label reads total then selected: 12 items with 3 selected gives "12 / 3". The drop
     * hint shows only when the container is empty.
     */
    private void updateStatusPane() {
        if (itemContainer.size() == itemContainer.selectionSize()
                && itemContainer.size() != 0) {
            selectAll.setText(ALL_UNSELECT);
        } else {
            selectAll.setText(ALL_SELECT);
        }
        labelCount.setText(itemContainer.size() + " / " + itemContainer.selectionSize());
        if (itemContainer.isEmpty()) {
            dropLabelPane.setVisible(true);
        } else {
            dropLabelPane.setVisible(false);
        }
        vboxItemPane.requestFocus();
    }

    /**
     * Compares the extension from Utils.getExtension exactly with lowercase "jpg", "mov" and
     * "mp4". eps is accepted by the chooser but not here.
     */
    private boolean isSupportedExtension(String fileName) {
        String ext = Utils.getExtension(fileName);
        return (ext.equals("jpg") || ext.equals("mov") || ext.equals("mp4"));
    }

    ///////////  Services section  ///////////
    class ServiceDictionaryLoad extends Service<Void> {

        @Override
        protected Task createTask() {
            return new Task() {
                @Override
                protected Object call() {
                    SpellChecker.getInstance().bindIsChecking(config.isSpellChecking());
                    return true;
                }
            };
        }
    }

    /**
     * Removes the given items on a worker thread and reports progress as removed over total. With
     * 4 items, progress goes 0.25, 0.5, 0.75, 1.
     */
    class ServiceUnLoadPixelItems extends Service<Boolean> {

        /**
         * Cleared and set to null after the run, so each instance runs only once.
         */
        private List<PixelItem> itemsForDelete;

        ServiceUnLoadPixelItems(List<PixelItem> itemsForDelete) {
            this.itemsForDelete = itemsForDelete;
        }

        @Override
        protected Task createTask() {
            return new Task() {

                @Override
                protected Boolean call() {
                    int i = 0, count = itemsForDelete.size();
                    for (PixelItem pi : itemsForDelete) {
                        // Each item is removed from the container and the selection, and then its
                        // own remove is called. The container listeners post status refreshes to
                        // the FX thread.
                        itemContainer.remove(pi);
                        itemContainer.selectionRemove(pi);
                        pi.remove();
                        updateProgress(++i, count);
                    }
                    itemsForDelete.clear();
                    itemsForDelete = null;
                    return true;
                }
            };
        }

    }
}
