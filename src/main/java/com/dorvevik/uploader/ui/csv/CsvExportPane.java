/*
 * Builds the CSV export window: a scrollable list of items on the left, one per CsvTemplate taken
 * from the config, and a table on the right that previews the selected media bound to the chosen
 * template's fields. Pressing an item makes it the selection, which sets the title, the preview
 * and the enable button's label; the enable and delete buttons then act on the first selected
 * item. The bottom toolbar edits the file name prefix and two switches tied to config properties.
 * The action button asks for a directory and runs CsvExportService on its own thread with
 * stocksList, the selected media and the prefix, showing progress and then a notification.
 */
package com.dorvevik.uploader.ui.csv;

import com.dorvevik.uploader.csv.CsvBind;
import com.dorvevik.uploader.csv.CsvField;
import com.dorvevik.uploader.csv.CsvTemplate;
import com.dorvevik.uploader.media.Media;
import com.dorvevik.uploader.service.TaskServices;
import com.dorvevik.uploader.service.csv.export.CsvExportService;
import com.dorvevik.uploader.ui.AnchorPanes;
import com.dorvevik.uploader.ui.control.SwitchButton;
import com.dorvevik.uploader.ui.pane.MessagePane;
import com.dorvevik.uploader.ui.pane.NotificationPane;
import com.dorvevik.uploader.ui.pane.ProgressIndicatorPane;
import com.dorvevik.uploader.ui.statics.PixelTimes;
import com.dorvevik.uploader.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

public class CsvExportPane extends CsvPane {
	private AnchorPane		topPane;
	private AnchorPane		leftPane;
	private AnchorPane		rightPane;

	private VBox			stocksVbox;

	private Label			title;
	private Button			delete;
	private Button          enable;
	private Button			restore;

	private TextField		prefix;

	private TableView<Row>  tableView;

	/**
	 * Source of the left list's children through bindContent, so its order is the display order;
	 * it is rebuilt only by loadCsvTemplates.
	 */
	private final ObservableList<CsvExportItem> csvExportItems = FXCollections.observableArrayList();

	/**
	 * Replaced on every loadCsvTemplates call by a wrapper around the config's template
	 * collection, and handed as a whole to CsvExportService when an export starts.
	 */
	private ObservableList<CsvTemplate>    stocksList;

	public CsvExportPane(final AnchorPane rootPane) {
		super(rootPane, "Export");
		// A filter runs in the capture phase, so key presses reach this pane's handler before the
		// focused child control.
		addEventFilter(KeyEvent.KEY_PRESSED, this);
		// Runs before title and prefix exist; its listeners read those fields only when a mouse
		// press fires, by which time the constructor has set them.
		loadCsvTemplates();

		this.topPane = new AnchorPane();
		this.leftPane = new AnchorPane();
		this.rightPane = new AnchorPane();

		getPane().setTop(this.topPane);
		getPane().setLeft(this.leftPane);
		getPane().setCenter(this.rightPane);

		HBox topHbox = new HBox();
		topHbox.setSpacing(4);
		topHbox.setAlignment(Pos.TOP_CENTER);
		AnchorPanes.align(topHbox, 0d);

		this.title = new Label("");
		this.title.getStyleClass().add("label-csv-header");

		topHbox.getChildren().add(this.title);

		this.tableView = new TableView<>();
		this.tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

		Label placeHolder = new Label("Select an agency.");
		placeHolder.getStyleClass().add("label-csv-header");

		this.tableView.setPlaceholder(placeHolder);

		HBox leftToolBar = new HBox();
		leftToolBar.setAlignment(Pos.BASELINE_LEFT);

		this.delete = new Button("delete");
		this.delete.getStyleClass().add("button-sys-message");
		// The removal runs later on the FX thread, after the current action event has been
		// handled.
		this.delete.setOnAction(event -> Platform.runLater(() -> {
				Optional<CsvExportItem> optionalCsvExportItem = csvExportItems.stream()
						.filter(CsvExportItem::isSelected)
						.findFirst();
				if (optionalCsvExportItem.isPresent()) {
					CsvExportItem item = optionalCsvExportItem.get();
					this.csvExportItems.remove(item);
					// Removed through the config, which saves it; stocksList wraps the same list,
					// so the export stops using it too.
					this.config.removeCsvTemplate(item.getCsvTemplate());
				}
				// Title and preview are cleared even when no item was selected.
				this.tableView.getItems().clear();
				this.tableView.getColumns().clear();
				this.title.setText("");
		}));

		this.enable = new Button("enable");
		this.enable.getStyleClass().add("button-sys-message");
		this.enable.setOnAction(event -> {
			Optional<CsvExportItem> optionalCsvExportItem = csvExportItems.stream()
				.filter(CsvExportItem::isSelected)
				.findFirst();
			if (optionalCsvExportItem.isPresent()) {
				// The button's own text holds the toggle state; the mouse-press handler in
				// loadCsvTemplates resets it to match the item just picked, which keeps label and
				// item in step.
				if (this.enable.getText().equals("enable")) {
					optionalCsvExportItem.get().setEnable();
					this.enable.setText("disable");
				} else {
					optionalCsvExportItem.get().setDisable();
					this.enable.setText("enable");
				}
			}
		});

		Label selected = new Label("Selected:");
		selected.getStyleClass().add("button-label");
		leftToolBar.getChildren().add(selected);
		leftToolBar.getChildren().add(this.enable);
		leftToolBar.getChildren().add(this.delete);

		VBox leftBottomToolBar = new VBox();
		leftBottomToolBar.setSpacing(4);
		leftBottomToolBar.setAlignment(Pos.CENTER_LEFT);

		AnchorPane.setBottomAnchor(leftBottomToolBar, 0d);
		AnchorPane.setLeftAnchor(leftBottomToolBar, 0d);
		AnchorPane.setRightAnchor(leftBottomToolBar, 0d);

		this.restore = new Button("Restore");
		this.restore.getStyleClass().add("button-csv-restore");
		this.restore.setOnAction(event -> {
			// The config is restored first so the reload below rebuilds the items and stocksList
			// from the default templates; the title and preview are left as they were.
			this.config.restoreDefaultCsvConfig();
			loadCsvTemplates();
		});

		this.prefix = new TextField();
		this.prefix.getStyleClass().add("text-area-agencies");
		this.prefix.setPromptText("File name prefix");

		SwitchButton addDateToFileName = new SwitchButton("Add date to file name");
		addDateToFileName.setContentDisplay(ContentDisplay.LEFT);
		addDateToFileName.setGraphicTextGap(0.5);
		addDateToFileName.setGraphicScale(0.7);
		addDateToFileName.setGraphicColor(sbColor);
		addDateToFileName.setTooltip(new Tooltip("Add date to file name as postfix: stock_YYYYMMDD.csv"));
		addDateToFileName.setSelected(this.config.isTimestampInCsvFileName());
		// bindBidirectional copies the config value into the switch and then keeps both in step,
		// so flipping the switch changes the saved setting.
		addDateToFileName.selectedProperty().bindBidirectional(this.config.timestampInFileNameProperty());
		// The title is recomposed from the current prefix and new flag; with no selected template
		// it becomes empty.
		addDateToFileName.selectedProperty().addListener((observable, oldValue, newValue) -> this.title.setText(composeFileName(this.prefix.getText(), newValue)));

		SwitchButton showNextTime = new SwitchButton("Show next time");
		showNextTime.setContentDisplay(ContentDisplay.LEFT);
		showNextTime.setGraphicTextGap(0.5);
		showNextTime.setGraphicScale(0.7);
		showNextTime.setGraphicColor(sbColor);
		showNextTime.setTooltip(new Tooltip("Use this setting as default to export and don't show this window next time."));
		showNextTime.setSelected(this.config.isCsvExportWindowProperty().get());
		showNextTime.selectedProperty().bindBidirectional(this.config.isCsvExportWindowProperty());

		leftBottomToolBar.getChildren().addAll(this.prefix, addDateToFileName, showNextTime, this.restore);

		ScrollPane leftScrollPane = new ScrollPane();
		leftScrollPane.setFitToWidth(true);
		leftScrollPane.setEffect(null);
		leftScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		leftScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

		// The date flag comes from the switch itself, which is bound to the same config property
		// that the mouse-press handler reads.
		this.prefix.textProperty().addListener((observable, oldValue, newValue) -> this.title.setText(composeFileName(this.prefix.getText(), addDateToFileName.isSelected())));

		this.stocksVbox = new VBox();
		this.stocksVbox.setSpacing(0);

		// The VBox children mirror csvExportItems, so items must be added or removed through that
		// list, not through the VBox.
		Bindings.bindContent(this.stocksVbox.getChildren(), this.csvExportItems);

		AnchorPanes.align(leftScrollPane, 0d, 0d, 40d, 100d);
		AnchorPanes.align(this.tableView, 0d, 10d, 0d, 0d);

		leftScrollPane.setContent(this.stocksVbox);

		this.topPane.getChildren().add(topHbox);
		this.leftPane.getChildren().add(leftToolBar);
		this.leftPane.getChildren().add(leftScrollPane);
		this.leftPane.getChildren().add(leftBottomToolBar);
		this.rightPane.getChildren().add(this.tableView);

		getBtnAction().setOnAction(e -> {
			try {
				// noneMatch is true on an empty list, so having no templates at all also shows
				// this message.
				if (csvExportItems.stream().noneMatch(CsvExportItem::isEnable)) {
					new MessagePane<>(this,"Enable at least one agency to export...").show();
				} else {
					final DirectoryChooser csvExportDirChooser = new DirectoryChooser();
					// Falls back to the home directory when the last saved directory cannot be
					// read, for example after it was deleted.
					File userDirectory = new File(this.config.getLastSaveFileDir());
					if (!userDirectory.canRead()) {
						userDirectory = new File(this.config.getHomeDir());
					}
					csvExportDirChooser.setInitialDirectory(userDirectory);
					csvExportDirChooser.setTitle("Export CSV files.");

					final File fileCsv = csvExportDirChooser.showDialog(getScene().getWindow());

					// showDialog returns null when the user closes the chooser, and then nothing
					// is exported.
					if (fileCsv != null) {
						final ProgressIndicatorPane ps = new ProgressIndicatorPane();
						ps.setParent(this);
						ps.setVisible(true);
						final CsvExportService serviceExportCsv = new CsvExportService(fileCsv, this.stocksList, getItemContainer().getSelectedMedia(), this.prefix.getText());
						// The binding is undone in each of the three end handlers below before the
						// indicator is hidden.
						ps.getIndicator().progressProperty().bind(serviceExportCsv.progressProperty());
						serviceExportCsv.setOnSucceeded((event) -> {
							serviceExportCsv.getValue();
							ps.getIndicator().progressProperty().unbind();
							ps.setVisible(false);
							closeWindow();
							Platform.runLater(() -> new NotificationPane(rootPane, "The CSV Export has been successfully completed.", null, PixelTimes.THREE_SECONDS).show());
						});
						serviceExportCsv.setOnFailed((event) -> {
							serviceExportCsv.getValue();
							ps.getIndicator().progressProperty().unbind();
							ps.setVisible(false);
							closeWindow();

							Exception exception = (Exception)serviceExportCsv.getException();
							String extraMessage = exception != null ? "\n" + exception.getMessage() : "";

							Platform.runLater(() -> new NotificationPane(rootPane, "Failed export to CSV file: " + extraMessage, null).show());
						});
						serviceExportCsv.setOnCancelled((event) -> {
							serviceExportCsv.getValue();
							ps.getIndicator().progressProperty().unbind();
							ps.setVisible(false);
							closeWindow();

							Exception exception = (Exception)serviceExportCsv.getException();
							String extraMessage = exception != null ? "\n" + exception.getMessage() : "";

							Platform.runLater(() ->  new NotificationPane(rootPane, "Failed export to CSV file: " + extraMessage, null).show());
						});
						// restart hands the task to this executor at once; shutdown then refuses
						// new tasks but lets the export already submitted finish, so the thread
						// ends with it.
						ExecutorService executorSaveFile = TaskServices.newSingleThreadExecutor();
						serviceExportCsv.setExecutor(executorSaveFile);
						serviceExportCsv.restart();
						executorSaveFile.shutdown();
						// The directory is stored as soon as the export starts, whatever its
						// outcome.
						this.config.setLastSaveFileDir(fileCsv.toString());
					}
				}
			} catch (Exception exc) {
				// Catches errors while setting up the export; errors inside the running service
				// reach the failure handler instead.
				new NotificationPane(getRootPane(), exc.getMessage(), null).show();
			}
		});
	}

	/**
	 * Returns the template of a selected item, or null when no item is selected.
	 */
	private CsvTemplate getSelectedCsvTemplate() {
		Optional<CsvExportItem> csvTemplateOptional = csvExportItems.stream().filter(CsvExportItem::isSelected).findAny();
		return csvTemplateOptional.map(CsvExportItem::getCsvTemplate).orElse(null);
	}

	/**
	 * Gives "stock (file name)" for the selected template, with the file name from Utils built
	 * from the prefix and the date flag; with no selection it returns an empty string, which
	 * blanks the title.
	 */
	private String composeFileName(final String prefix, final Boolean isTimestampInFileName) {
		if (Objects.nonNull(getSelectedCsvTemplate())) {
			return getSelectedCsvTemplate().getStock() + " (" + Utils.getCsvExportFilename(prefix, getSelectedCsvTemplate(), isTimestampInFileName) + ")";
		}
		return "";
	}

	/**
	 * For each template it creates an item, adds listeners that write the enable and
	 * first-row-header values back and save the CSV config on every change, and adds the press
	 * handler that makes the item the selection.
	 */
	private void loadCsvTemplates() {
		this.csvExportItems.clear();
		this.stocksList = FXCollections.observableList(this.config.getCsvTemplatesCollection());
		this.stocksList.forEach(t -> {
			CsvExportItem exportItem = new CsvExportItem(t);
			t.enableProperty().addListener((observable, oldValue, newValue) -> {
				t.setEnable(newValue);
				this.config.saveCsvConfig();
			});
			t.isFirstRowHeaderProperty().addListener((observable, oldValue, newValue) -> {
				t.setFirstRowHeader(newValue);
				this.config.saveCsvConfig();
			});
			// A filter on MOUSE_PRESSED fires for a press anywhere inside the item, including its
			// child controls.
			exportItem.addEventFilter(MouseEvent.MOUSE_PRESSED, (e) -> Platform.runLater(() -> {
				this.title.setText(t.getStock() + " (" + Utils.getCsvExportFilename(this.prefix.getText(), t, this.config.isTimestampInCsvFileName()) + ")");
				fillTable(t.getFields(), getItemContainer().getSelectedMedia());
				// Every item is unselected before this one is marked, so this handler leaves
				// exactly one item highlighted.
				this.stocksVbox.getChildren().forEach(n -> {
					if (n instanceof CsvExportItem) {
						((CsvExportItem)n).setTitledPaneUnSelected();
					}
				});
				exportItem.setTitledPaneSelected();
				// The button label shows the action it will perform, the opposite of the item's
				// current state.
				if(exportItem.isEnable()) {
					this.enable.setText("disable");
				} else {
					this.enable.setText("enable");
				}
			}));
			this.csvExportItems.add(exportItem);
		});
	}

	/**
	 * Builds one column per field and one row per media item; for example 3 fields and 2 media
	 * give 3 columns titled by the field names and 2 rows of 3 bound values each. With no media
	 * the previous preview stays untouched.
	 */
	private void fillTable(final List<CsvField> fields, final List<Media> mediaList) {
		if (!mediaList.isEmpty()) {
			this.tableView.getItems().clear();
			this.tableView.getColumns().clear();
			this.tableView.refresh();
			List<Row> rows = new ArrayList<>();
			// The header row only supplies the column titles and is never added to the table's
			// items.
			Row headerRow = new Row();
			for (int c = 0; c < fields.size(); c++) {
				CsvField field = fields.get(c);
				headerRow.getCells().add(new Cell(field.getName()));
			}
			for (int c = 0; c < mediaList.size(); c++) {
				Media media = mediaList.get(c);
				Row r = new Row();
				for (CsvField field : fields) {
					r.getCells().add(new Cell(CsvBind.getBoundValue(field, media)));
				}
				rows.add(r);
			}
			this.tableView.getColumns().addAll(makeColumns(headerRow.getCells()));
			this.tableView.getItems().addAll(rows);
			this.tableView.refresh();
		}
	}

	/**
	 * Creates one column per header cell, titled by that cell's value, and reads each row's cell
	 * at the header cell's position.
	 */
	private List<TableColumn<Row, String>> makeColumns(final List<Cell> header) {
		List<TableColumn<Row, String>> columns = new ArrayList<>();

		for (Cell c : header) {
			TableColumn<Row, String> column = new TableColumn<>(c.getValue());
			// the column's place in the header picks the matching cell of the row
			column.setCellValueFactory(param -> {
				// The column's place among the header cells selects the cell, so each row's cell
				// list must follow the order of the header cells from which the columns were
				// built; dragging a column to another position keeps its cells.
				int index = header.indexOf(c);
				List<Cell> cells = param.getValue().getCells();
				// The shown text is the cell's toString, one new property per request, so edits to
				// the table never reach the cell.
				return new SimpleStringProperty(cells.get(index).toString());
			});
			columns.add(column);
		}
		return columns;
	}
}
