/*
 * Shows a preview of one CSV file in a table and lets the user choose the delimiter, whether the
 * first row is a header, and which column feeds each of five metadata fields, then imports the
 * rows. Every change of delimiter or header setting re-reads the file through getRecords.
 * fillTable turns the records into rows and hands the header to makeColumns, which rebuilds the
 * table columns and the five combo boxes and preselects columns from the configured name lists.
 * Combo selections feed fieldMapping through listeners. The import action reads that map to build
 * one MetaData per row, keyed by file name, and passes them to CsvImportService.
 */
package com.dorvevik.uploader.ui.csv;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.csv.CsvDelimiter;
import com.dorvevik.uploader.media.Media;
import com.dorvevik.uploader.meta.KeywordSet;
import com.dorvevik.uploader.meta.MetaData;
import com.dorvevik.uploader.service.csv.imports.CsvImportService;
import com.dorvevik.uploader.ui.AnchorPanes;
import com.dorvevik.uploader.ui.control.SwitchButton;
import com.dorvevik.uploader.ui.pane.NotificationPane;
import com.dorvevik.uploader.ui.pane.ProgressIndicatorPane;
import com.dorvevik.uploader.ui.statics.PixelTimes;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

/**
 * Built and first filled in the constructor; later changes come from the delimiter and header
 * switches, the mapping boxes and the action button.
 */
public class CsvImportPane extends CsvPane {

    /**
     * These five values are what fieldMapping maps a column name to, and what the import action
     * switches on; they are not CSV column names.
     */
    private static final String FILE = "FileName";
    private static final String TITLE = "Title";
    private static final String DESC = "Description";
    private static final String KEYWORDS = "Keywords";
    private static final String EDITORIAL = "Editorial";

    /**
     * Read afresh on every parse, so each delimiter or header change sees the file as it is on
     * disk at that moment.
     */
    private File csvFile;

    private SwitchButton isFirstRowHeader;
    private TableView<Row> tableView;

    /**
     * Each box lists an empty entry followed by the current column names; makeColumns refills all
     * five whenever the table is rebuilt.
     */
    private ComboBox<String> fileName, title, description, keywords, editorial;
    /**
     * Maps a column name to a field constant. Because the column name is the key, one column can
     * feed at most one field at a time.
     */
    private Map<String, String> fieldMapping;

    /**
     * Starts as COMMA to match the Comma button, which is preselected, so the first parse in the
     * constructor uses commas.
     */
    private CsvDelimiter delimiter = CsvDelimiter.COMMA;

    /**
     * Notices from the import action are shown on rootPane, the pane passed in here.
     */
    public CsvImportPane(File csvFile, AnchorPane rootPane) {
        super(rootPane, "Import");

        this.csvFile = csvFile;

        this.fieldMapping = new HashMap<>();

        addEventFilter(KeyEvent.KEY_PRESSED, this);

        try {
            //-------------------------------------------------------------------------------
            //  listeners
            fileName = new ComboBox<>();
            title = new ComboBox<>();
            description = new ComboBox<>();
            keywords = new ComboBox<>();
            editorial = new ComboBox<>();

            fileName.getSelectionModel().selectedItemProperty().
                    addListener((observable, oldValue, newValue) -> {
                        // fieldMapping is keyed by CSV column name: each selection drops the old
                        // column's entry if it still holds this field, and adds one for the new
                        // column. Choosing the empty entry maps "" to FILE, and that key matches
                        // no column.
                        fieldMapping.remove(oldValue, CsvImportPane.FILE);
                        fieldMapping.put(newValue, CsvImportPane.FILE);
                    });

            title.getSelectionModel().selectedItemProperty().
                    addListener((observable, oldValue, newValue) -> {
                        fieldMapping.remove(oldValue, CsvImportPane.TITLE);
                        // Because the key is the column, picking a column already used by another
                        // field replaces that entry: choosing Name for File name and then for
                        // Title leaves Name mapped to TITLE only, while the File name box still
                        // shows Name.
                        fieldMapping.put(newValue, CsvImportPane.TITLE);
                    });

            description.getSelectionModel().selectedItemProperty().
                    addListener((observable, oldValue, newValue) -> {
                        fieldMapping.remove(oldValue, CsvImportPane.DESC);
                        fieldMapping.put(newValue, CsvImportPane.DESC);
                    });

            keywords.getSelectionModel().selectedItemProperty().
                    addListener((observable, oldValue, newValue) -> {
                        fieldMapping.remove(oldValue, CsvImportPane.KEYWORDS);
                        fieldMapping.put(newValue, CsvImportPane.KEYWORDS);
                    });

            editorial.getSelectionModel().selectedItemProperty().
                    addListener((observable, oldValue, newValue) -> {
                        fieldMapping.remove(oldValue, CsvImportPane.EDITORIAL);
                        fieldMapping.put(newValue, CsvImportPane.EDITORIAL);
                    });


            //-------------------------------------------------------------------------------
            //  UI components
            fileName.setPrefWidth(150);
            title.setPrefWidth(150);
            description.setPrefWidth(150);
            keywords.setPrefWidth(150);
            editorial.setPrefWidth(150);

            isFirstRowHeader = new SwitchButton("First row is a header");
            isFirstRowHeader.setContentDisplay(ContentDisplay.LEFT);
            isFirstRowHeader.setGraphicTextGap(.5);
            isFirstRowHeader.setGraphicScale(0.7);
            isFirstRowHeader.setGraphicColor(sbColor);
            isFirstRowHeader.setTooltip(new Tooltip("Interpret the first row of file as column names."));
            // Preselected, so the first parse treats the first row as column names.
            isFirstRowHeader.setSelected(true);
            // Toggling re-reads the file with the current delimiter rather than reusing the table
            // rows, since the header row is removed from the items while the switch is on.
            isFirstRowHeader.selectedProperty().addListener((observable, oldValue, newValue) -> fillTable(getRecords(delimiter)));
            
            // header files
            VBox vBoxRoot = new VBox();

            Label previewLabel = new Label("Preview of selected file: " + csvFile.getAbsolutePath());
            previewLabel.getStyleClass().add("label-csv-header");
            vBoxRoot.getChildren().add(previewLabel);
            vBoxRoot.setAlignment(Pos.CENTER);

            HBox hBox = new HBox();
            hBox.setSpacing(30);
            vBoxRoot.getChildren().add(hBox);

            // left part
            VBox vBoxLeftDelimiters = new VBox();
            vBoxLeftDelimiters.setSpacing(6);
            hBox.getChildren().add(vBoxLeftDelimiters);

            // left part / delimiters
            Label delimitersLabel = new Label("Delimiters:");
            delimitersLabel.getStyleClass().add("label-csv-header");
            ToggleGroup delimiters = new ToggleGroup();

            SwitchButton delimiterComma = new SwitchButton("Comma");
            delimiterComma.setSelected(true);
            delimiterComma.setContentDisplay(ContentDisplay.LEFT);
            delimiterComma.setGraphicTextGap(.5);
            delimiterComma.setGraphicScale(0.7);
            delimiterComma.setGraphicColor(sbColor);
            // This listener runs on both select and deselect; only the selected delimiter parses,
            // so a file that the one left does not parse brings no message.
            delimiterComma.selectedProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue) return;
                delimiter = CsvDelimiter.COMMA;
                fillTable(getRecords(delimiter));
            });

            SwitchButton delimiterTab = new SwitchButton("Tab");
            delimiterTab.setContentDisplay(ContentDisplay.LEFT);
            delimiterTab.setGraphicTextGap(.5);
            delimiterTab.setGraphicScale(0.7);
            delimiterTab.setGraphicColor(sbColor);
            delimiterTab.selectedProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue) return;
                delimiter = CsvDelimiter.TAB;
                fillTable(getRecords(delimiter));
            });

            SwitchButton delimiterSpace = new SwitchButton("Space");
            delimiterSpace.setContentDisplay(ContentDisplay.LEFT);
            delimiterSpace.setGraphicTextGap(.5);
            delimiterSpace.setGraphicScale(0.7);
            delimiterSpace.setGraphicColor(sbColor);
            delimiterSpace.selectedProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue) return;
                delimiter = CsvDelimiter.SPACE;
                fillTable(getRecords(delimiter));
            });

            // Grouping makes the three buttons exclusive; without it several could be on while
            // delimiter held only the last one chosen.
            delimiters.getToggles().addAll(delimiterComma, delimiterTab, delimiterSpace);

            vBoxLeftDelimiters.getChildren().add(delimitersLabel);
            vBoxLeftDelimiters.getChildren().add(delimiterComma);
            vBoxLeftDelimiters.getChildren().add(delimiterTab);
            vBoxLeftDelimiters.getChildren().add(delimiterSpace);

            // header
            Label headerLabel = new Label("Header:");
            headerLabel.getStyleClass().add("label-csv-header");
            vBoxLeftDelimiters.getChildren().add(headerLabel);
            vBoxLeftDelimiters.getChildren().add(isFirstRowHeader);
            vBoxLeftDelimiters.getChildren().add(new Label());

            // right part
            VBox vBoxRightMapping = new VBox();
            hBox.getChildren().add(vBoxRightMapping);

            // right part / mapping
            Label mapping = new Label("Mapping:");
            mapping.getStyleClass().add("label-csv-header");
            vBoxRightMapping.getChildren().add(mapping);

            Label mappingFileName = new Label("File name");
            mappingFileName.getStyleClass().add("label-csv");
            Label mappingTitle = new Label("Title");
            mappingTitle.getStyleClass().add("label-csv");
            Label mappingDescription = new Label("Description");
            mappingDescription.getStyleClass().add("label-csv");
            Label mappingKeywords = new Label("Keywords");
            mappingKeywords.getStyleClass().add("label-csv");
            Label mappingEditorial = new Label("Editorial");
            mappingEditorial.getStyleClass().add("label-csv");
            GridPane gridPane = new GridPane();
            vBoxRightMapping.getChildren().add(gridPane);
            gridPane.setVgap(5);

            // Create 2 columns
            ColumnConstraints colName = new ColumnConstraints();
            ColumnConstraints colValue = new ColumnConstraints();
            colName.setPrefWidth(100);
            colName.setHgrow(Priority.SOMETIMES);
            colValue.setPrefWidth(200);
            colValue.setHgrow(Priority.SOMETIMES);
            // Add the 2 columns to the grid pane
            gridPane.getColumnConstraints().add(colName);
            gridPane.getColumnConstraints().add(colValue);

            // Rows start at index 1, so grid row 0 stays empty above the first mapping.
            int row = 1;
            gridPane.addRow(row++, mappingFileName, fileName);
            gridPane.addRow(row++, mappingTitle, title);
            gridPane.addRow(row++, mappingDescription, description);
            gridPane.addRow(row++, mappingKeywords, keywords);
            gridPane.addRow(row++, mappingEditorial, editorial);
            gridPane.addRow(row++);

            // table view
            tableView = new TableView<>();

            //---------------------------------------------------------------------------------------------------------
            //  listeners
            getBtnAction().setOnAction(action -> {
                getItemContainer().selectionClear();

                // Empty mapping means no combo box selection has ever fired, so nothing is
                // imported and only a notice is shown; the window stays open for a mapping.
                if (!fieldMapping.isEmpty()) {
                    Map<String, MetaData> metaDatas = new HashMap<>();

                    // Items are the data rows only; with the header switch on, fillTable has
                    // already removed the header row.
                    for (Row r : tableView.getItems()) {
                        MetaData metaData = new MetaData();
                        // Columns are matched to fields by their header text, which is the CSV
                        // header or, with the header switch off, the numbers 1, 2, 3 and so on, so
                        // mapping column 2 reads the second field of each row. Columns are visited
                        // in their current display order.
                        for (TableColumn column : tableView.getColumns()) {
                            String columnName = column.getText();
                            String field = fieldMapping.get(columnName);
                            if (Objects.nonNull(field)) {
                                // If two columns share a header text, both match the same field
                                // and the one later in display order sets the value last.
                                switch (field) {
                                    case CsvImportPane.FILE:
                                        metaData.setFileName((String) column.getCellObservableValue(r).getValue());
                                        break;
                                    case CsvImportPane.TITLE:
                                        metaData.setTitle(((String) column.getCellObservableValue(r).getValue()));
                                        break;
                                    case CsvImportPane.DESC:
                                        metaData.setDescription((String) column.getCellObservableValue(r).getValue());
                                        break;
                                    case CsvImportPane.KEYWORDS:
                                        String keywordsString = ((String) column.getCellObservableValue(r).getValue());
                                        // The keywords cell is split on commas only, with no
                                        // trimming, so "a, b" gives "a" and " b". A short row
                                        // yields a null cell here, which leaves the keywords unset,
                                        // like a missing title or description.
                                        if (Objects.nonNull(keywordsString)) metaData.setKeywords(new KeywordSet<>(Media.LIMIT_KEYWORDS, Arrays.asList(keywordsString.split(","))));
                                        break;
                                    case CsvImportPane.EDITORIAL:
                                        String value = ((String) column.getCellObservableValue(r).getValue());
                                        // Every row gets the flag once Editorial is mapped; a null
                                        // cell or any value other than the accepted words gives
                                        // false.
                                        metaData.setEditorial(isEditorial(value));
                                        break;
                                }
                            }
                        }
                        // Rows with no file name are dropped. Rows with the same file name collide
                        // in the map and the later row wins, for example two rows for a.jpg import
                        // only the lower row's data.
                        if (Objects.nonNull(metaData.getFileName())) {
                            metaDatas.put(metaData.getFileName(), metaData);
                        }
                    }

                    //-----------------------------------------------------------------------------------------------------
                    //  import CSV data
                    var ps = new ProgressIndicatorPane();
                    ps.setParent(getRootPane());
                    ps.setVisible(true);

                    var serviceImportFromCsv = new CsvImportService(metaDatas);
                    // The overlay follows the service's progress through this binding; the success
                    // and failure handlers unbind it, hide it and remove it from the root pane's
                    // children.
                    ps.getIndicator().progressProperty().bind(serviceImportFromCsv.progressProperty());
                    // Both handlers end with a three-second notice on rootPane; only the message
                    // differs.
                    serviceImportFromCsv.setOnSucceeded(event -> Platform.runLater(() -> {
                        serviceImportFromCsv.getValue();
                        ps.getIndicator().progressProperty().unbind();
                        ps.setVisible(false);
                        getRootPane().getChildren().remove(ps);

                        new NotificationPane(rootPane, "The CSV Import was successfully completed.", null, PixelTimes.THREE_SECONDS).show();
                    }));

                    serviceImportFromCsv.setOnFailed(event -> Platform.runLater(() -> {
                        serviceImportFromCsv.getValue();
                        ps.getIndicator().progressProperty().unbind();
                        ps.setVisible(false);
                        getRootPane().getChildren().remove(ps);

                        new NotificationPane(rootPane, "The CSV Import was failed.", null, PixelTimes.THREE_SECONDS).show();
                    }));
                    // restart starts the import; the action then queues closeWindow below without
                    // waiting for the success or failure handler.
                    serviceImportFromCsv.restart();

                } else {
                    new NotificationPane(rootPane, "Add fields mapping.", null, PixelTimes.THREE_SECONDS).show();
                    return;
                }

                // Reached only after the import has been started, since the else branch returns
                // first.
                Platform.runLater(() -> closeWindow());
            });

            //---------------------------------------------------------------------------------------------------------
            //  layout
            getPane().setTop(vBoxRoot);
            getPane().setCenter(tableView);
            AnchorPanes.align(tableView, 0d);

            //---------------------------------------------------------------------------------------------------------
            //  fill a table with data
            fillTable(getRecords(delimiter));

        } catch (Exception e) {
            // Any exception while building is only logged at INFO level, and the constructor
            // returns normally with whatever parts were built by then.
            PixelConfig.logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Accepts exactly yes, true or 1, case-sensitively and without trimming, so Yes, TRUE, y or "
     * yes" all give false.
     */
    private boolean isEditorial(String value) {
        if (value == null || value.length() == 0)
            return false;
        return value.equals("yes") || value.equals("true") || value.equals("1");
    }

    /**
     * Returns an empty list and says so when the file cannot be read or parsed, and fillTable then
     * leaves the current table unchanged. Tab and space parsing turn quoting off, so quote
     * characters stay in the cell text. Comma parsing keeps the default double-quote handling.
     */
    private List<CSVRecord> getRecords(CsvDelimiter delimiter) {
        try {
            // Each case returns from inside its try-with-resources block, so no case falls
            // through; the default case handles COMMA.
            switch (delimiter) {
                case TAB: {
                    // Each re-parse, for example on every delimiter or header toggle, opens a new
                    // FileReader; closing the parser closes it.
                    try (var parser = CSVFormat.DEFAULT.withQuote(null).withDelimiter('\t').
                            parse(new FileReader(csvFile))) {
                        return parser.getRecords();
                    }
                }
                case SPACE: {
                    try (var parser = CSVFormat.DEFAULT.withQuote(null).withDelimiter(' ').
                            parse(new FileReader(csvFile))) {
                        return parser.getRecords();
                    }
                }
                default: {
                    // FileReader reads with the platform's default charset, as in the other two
                    // cases.
                    try (var parser = CSVFormat.DEFAULT.parse(new FileReader(csvFile))) {
                        return parser.getRecords();
                    }
                }
            }
        } catch (IOException | UncheckedIOException e) {
            PixelConfig.logger.log(Level.INFO, e.getMessage(), e);
            new NotificationPane(getRootPane(), "The CSV file could not be read.", null, PixelTimes.THREE_SECONDS).show();
        }
        // Reached only through the catch block, after the notice has been shown.
        return new ArrayList<>();
    }

    private void fillTable(List<CSVRecord> records) {
        if (!records.isEmpty()) {
            this.tableView.getItems().clear();
            this.tableView.getColumns().clear();
            List<Row> rows = new ArrayList<>();

            // Each record becomes one Row with one Cell per field, in field order; records of
            // different lengths are kept as they are.
            for (int c = 0; c < records.size(); c++) {
                CSVRecord record = records.get(c);
                Iterator<String> it = record.iterator();
                Row r = new Row();
                while (it.hasNext()) {
                    String s = it.next();
                    r.getCells().add(new Cell(s));
                }
                rows.add(r);
            }

            // The column count comes from the first record only: if it has 3 fields, a later
            // record with 5 shows fields 4 and 5 nowhere, and one with 2 shows null in the third
            // column. With the header switch off, rangeClosed generates the names, giving 1, 2, 3
            // for three fields.
            makeColumns(this.tableView, isFirstRowHeader.isSelected() ? rows.get(0).getCells() :
                    IntStream.rangeClosed(1, rows.get(0).getCells().size()).boxed().
                            map(i -> new Cell(String.valueOf(i))).collect(Collectors.toList()));

            if (isFirstRowHeader.isSelected()) {
                // The header row is removed only after makeColumns has taken its cell list, which
                // the column value factories keep using.
                rows.remove(0);
            }
            this.tableView.getItems().addAll(rows);
        }
    }

    private void makeColumns(TableView<Row> tableView, List<Cell> header) {
        // The combo items are cleared on every rebuild, which clears each box's selection, so the
        // listeners above drop the mappings for columns of an earlier delimiter or header
        // setting.
        this.fileName.getItems().clear();
        this.title.getItems().clear();
        this.description.getItems().clear();
        this.keywords.getItems().clear();
        this.editorial.getItems().clear();

        // The empty entry comes first so a field can be left without a column.
        this.fileName.getItems().add("");
        this.title.getItems().add("");
        this.description.getItems().add("");
        this.keywords.getItems().add("");
        this.editorial.getItems().add("");

        for (Cell c : header) {
            // One column per header cell, titled with the cell's value; that title is also the key
            // the mapping listeners and the import action use.
            TableColumn<Row, String> column = new TableColumn<>(c.getValue());
            column.setCellValueFactory(param -> {
                // The cell index is the column's place in the header it was built from, so a
                // column keeps its cells when the user drags it to another position.
                int index = header.indexOf(c);
                List<Cell> cells = param.getValue().getCells();
                // A row shorter than the header gives null here, which the import treats as an
                // unset value.
                return new SimpleStringProperty(cells.size() > index ? cells.get(index).toString() : null);
            });
            tableView.getColumns().add(column);

            this.fileName.getItems().add(c.getValue());
            this.title.getItems().add(c.getValue());
            this.description.getItems().add(c.getValue());
            this.keywords.getItems().add(c.getValue());
            this.editorial.getItems().add(c.getValue());
        }

        // The configured map has enum keys, not this class's string constants, hence DESCRIPTION
        // rather than DESC below; each key holds the column names to look for.
        var csvBindSetMap = config.mapOfFieldsByBind();

        for (TableColumn tc : tableView.getColumns()) {
            String cName = tc.getText();
            // Names compare case-insensitively, so a column titled title matches a configured
            // Title. The return ends only this key's lambda call, so a column can still be
            // preselected for other keys, and when several columns match one key the last one in
            // column order wins.
            csvBindSetMap.forEach((k, v) -> {
                for (String s : v) {
                    if (s.equalsIgnoreCase(cName)) {
                        switch (k) {
                            case FILE:
                                // Setting a value that is one of the items selects it, so the
                                // selection listeners in the constructor record the mapping just
                                // as if the user had chosen it.
                                this.fileName.setValue(cName);
                                break;
                            case TITLE:
                                this.title.setValue(cName);
                                break;
                            case DESCRIPTION:
                                this.description.setValue(cName);
                                break;
                            case KEYWORDS:
                                this.keywords.setValue(cName);
                                break;
                            case EDITORIAL:
                                this.editorial.setValue(cName);
                                break;
                        }
                        return;
                    }
                }
            });
        }
    }
}
