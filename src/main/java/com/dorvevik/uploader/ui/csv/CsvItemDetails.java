/*
 * Builds an editing panel for one CSV template: a top row holds a "table view" button followed by
 * either a placeholder label or a scrolling form with general settings and field-mapping headers.
 * The name and file text fields and the header switch are bound both ways to a CsvItemProperties
 * model, which writes every change into the template it owns. setCsvTemplate turns on isNonEmpty,
 * whose listener swaps the placeholder for the form, and then copies the given template's values
 * into the model and, through the bindings, into the controls. The form blocks must be built
 * before bind() runs, because bind() reads the controls they create.
 */
package com.dorvevik.uploader.ui.csv;

import com.dorvevik.uploader.behavior.EscapeWindowEvent;
import com.dorvevik.uploader.csv.CsvTemplate;
import com.dorvevik.uploader.ui.AnchorPanes;
import com.dorvevik.uploader.ui.control.SwitchButton;

import java.util.List;
import java.util.Objects;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public abstract class CsvItemDetails extends AnchorPane implements EscapeWindowEvent {

    /**
     * Shared accent color for the graphics of every switch in the form; it is package-private and
     * static, so each instance uses the same value.
     */
    static final Color color = Color.web("#3b9dff");
    private Label lStockName;
    private Label lFileName;
    private Label lFileExt;
    private TextField tStockName;
    private TextField tFileName;
    private Label lDelimiter;
    private Label lQuote;
    private TextField tQuote;
    private SwitchButton dComma;
    private SwitchButton dTab;
    private SwitchButton dSpace;
    private SwitchButton isFirstRowHeader;
    private Label lFields;
    private Button bAdd;
    private Label lColumn;
    private Label lMetaData;
    private Label lDefaultValue;
    private List<Field> fields;

    private HBox pane;
    private Label agency;
    /**
     * Starts false, so the placeholder shows first; only setCsvTemplate sets it true, and the
     * listener below reacts only when the value actually changes.
     */
    private SimpleBooleanProperty isNonEmpty = new SimpleBooleanProperty();
    private Button tableView;

    /**
     * Model the controls bind to; it creates its own CsvTemplate, and templates passed to
     * setCsvTemplate are copied into that one rather than replacing it.
     */
    private CsvItemProperties csvItemModel = new CsvItemProperties();
    private CsvTemplate csvTemplate;

    public CsvItemDetails() {

        tableView = new Button("table view");
        tableView.getStyleClass().add("button-sys-message");
        // Pressing it runs closeWindow from EscapeWindowEvent.
        tableView.setOnAction(event -> closeWindow());

        agency = new Label("Select Agency.");
        agency.getStyleClass().add("label-csv");

        ScrollPane scrollPane = new ScrollPane();
        // The form fits the viewport width with no horizontal bar and scrolls vertically only when
        // it is taller than the view.
        scrollPane.setFitToWidth(true);
        scrollPane.setEffect(null);
        scrollPane.setPannable(false);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        pane = new HBox();
        pane.setSpacing(10);

        // Swap the placeholder label for the details once a template is set
        isNonEmpty.addListener((observable, oldValue, newValue) -> {
            // Removing before adding keeps one copy of each node, and add appends after tableView,
            // so the button always stays first; for example, false to true turns [tableView,
            // agency] into [tableView, scrollPane].
            if (newValue) {
                pane.getChildren().remove(agency);
                pane.getChildren().add(scrollPane);
            } else {
                pane.getChildren().remove(scrollPane);
                pane.getChildren().add(agency);
            }
        });

        VBox centerPane = new VBox();
        centerPane.setSpacing(10);
        centerPane.setAlignment(Pos.TOP_CENTER);

        VBox topVbox = new VBox();
        topVbox.setSpacing(10);
        topVbox.setAlignment(Pos.TOP_CENTER);

        // The pane starts as [tableView, agency]; the scroll pane is not attached until isNonEmpty
        // becomes true.
        getChildren().add(pane);
        pane.getChildren().add(tableView);
        pane.getChildren().add(agency);
        scrollPane.setContent(centerPane);

        centerPane.getChildren().add(topVbox);

        // These builders assign the label, text field and switch fields, and they are stacked top
        // to bottom in this order.
        topVbox.getChildren().add(generalBlock());
        topVbox.getChildren().add(fieldsHeaderBlock());
        topVbox.getChildren().add(fieldsColumnsBlock());

        AnchorPanes.align(this, 0d);
        AnchorPanes.align(pane, 0d);
        AnchorPanes.align(scrollPane, 0d);
        AnchorPane.setTopAnchor(topVbox, 0d);
        AnchorPane.setBottomAnchor(topVbox, 0d);

        // Must stay last: bind() dereferences tStockName, tFileName and isFirstRowHeader, which
        // are null until generalBlock() has run.
        bind();
    }

    private void bind() {
        // bindBidirectional first copies the control's value into the model, so at construction
        // the model's template receives "" for stock and file and true for the header flag,
        // through the write-through setters.
        csvItemModel.stockProperty().bindBidirectional(tStockName.textProperty());
        csvItemModel.csvFileProperty().bindBidirectional(tFileName.textProperty());
        csvItemModel.firstRowHeaderProperty().bindBidirectional(isFirstRowHeader.selectedProperty());
    }

    private Node generalBlock() {
        // ==================================================================
        //    Labels for general settings group
        // ==================================================================
        lStockName = new Label("Agency name:");
        lStockName.getStyleClass().add("label-csv");

        lFileName = new Label("File name with extension:");
        lFileName.getStyleClass().add("label-csv");

        // ==================================================================
        //    Text fields for general settings group
        // ==================================================================
        tStockName = new TextField();
        tStockName.setPrefWidth(200);
        tStockName.getStyleClass().add("text-field-agencies");

        tFileName = new TextField();
        tFileName.setPrefWidth(200);
        tFileName.getStyleClass().add("text-field-agencies");

        isFirstRowHeader = new SwitchButton("First row is a header");
        isFirstRowHeader.setContentDisplay(ContentDisplay.LEFT);
        isFirstRowHeader.setGraphicTextGap(.5d);
        isFirstRowHeader.setGraphicScale(.7d);
        isFirstRowHeader.setGraphicColor(color);
        isFirstRowHeader.setTooltip(new Tooltip("Interpret the first row of file as column names."));
        // Defaults to on, and bind() pushes this true into the model's template.
        isFirstRowHeader.setSelected(true);

        lDelimiter = new Label("Delimiters:");
        lDelimiter.getStyleClass().add("label-csv");

        // The group makes the three delimiter switches mutually exclusive: selecting Tab deselects
        // Comma and Space.
        ToggleGroup delimiters = new ToggleGroup();

        dComma = new SwitchButton("Comma");
        dComma.setContentDisplay(ContentDisplay.LEFT);
        dComma.setGraphicTextGap(.5d);
        dComma.setGraphicScale(.7d);
        dComma.setGraphicColor(color);
        // Comma is the preselected delimiter.
        dComma.setSelected(true);

        dTab = new SwitchButton("Tab");
        dTab.setContentDisplay(ContentDisplay.LEFT);
        dTab.setGraphicTextGap(.5d);
        dTab.setGraphicScale(.7d);
        dTab.setGraphicColor(color);
        dTab.setSelected(false);

        dSpace = new SwitchButton("Space");
        dSpace.setContentDisplay(ContentDisplay.LEFT);
        dSpace.setGraphicTextGap(.5d);
        dSpace.setGraphicScale(.7d);
        dSpace.setGraphicColor(color);
        dSpace.setSelected(false);

        delimiters.getToggles().addAll(dComma, dTab, dSpace);

        // Row index for the grid, starting at 1; each addRow call with no nodes only advances r,
        // leaving an empty row between groups.
        int r = 1;
        final GridPane gridPane = new GridPane();
        gridPane.setVgap(5);
        gridPane.setHgap(10);
        ColumnConstraints colName = new ColumnConstraints();
        ColumnConstraints colValue = new ColumnConstraints();
        // The name column is right-aligned so each label sits against its control in the value
        // column.
        colName.setHalignment(HPos.RIGHT);
        colName.setHgrow(Priority.SOMETIMES);
        colValue.setHgrow(Priority.SOMETIMES);
        gridPane.getColumnConstraints().add(colName);
        gridPane.getColumnConstraints().add(colValue);

        gridPane.addRow(r++);
        gridPane.addRow(r++, lStockName, tStockName);
        gridPane.addRow(r++, lFileName, tFileName);
        gridPane.addRow(r++);
        // An empty Label fills the name column so the switch lands in the value column.
        gridPane.addRow(r++, new Label(), isFirstRowHeader);
        gridPane.addRow(r++);
        // The "Delimiters:" label appears once, and blank labels keep Tab and Space aligned under
        // Comma.
        gridPane.addRow(r++, lDelimiter, dComma);
        gridPane.addRow(r++, new Label(), dTab);
        gridPane.addRow(r++, new Label(), dSpace);
        gridPane.addRow(r++);

        return gridPane;
    }

    private Node fieldsHeaderBlock() {
        HBox fieldsBlockTop = new HBox();
        fieldsBlockTop.setSpacing(10);
        fieldsBlockTop.setAlignment(Pos.CENTER_LEFT);
        lFields = new Label("Fields mapping");
        lFields.getStyleClass().add("label-csv-header");
        fieldsBlockTop.getChildren().add(lFields);
        return fieldsBlockTop;
    }

    private Node fieldsColumnsBlock() {
        HBox fieldsBlockColumns = new HBox();
        fieldsBlockColumns.setSpacing(8);

        bAdd = new Button();
        bAdd.getStyleClass().add("button-plus");
        fieldsBlockColumns.getChildren().add(bAdd);

        bAdd.setOnAction(event -> {
        });

        lColumn = new Label("Column");
        lColumn.getStyleClass().add("label-csv-header");
        fieldsBlockColumns.getChildren().add(lColumn);

        lMetaData = new Label("MetaData bind");
        lMetaData.getStyleClass().add("label-csv-header");
        fieldsBlockColumns.getChildren().add(lMetaData);

        lDefaultValue = new Label("Default value");
        lDefaultValue.getStyleClass().add("label-csv-header");
        fieldsBlockColumns.getChildren().add(lDefaultValue);

        return fieldsBlockColumns;
    }

    /**
     * A null template is ignored, so the view and model keep their current state. Otherwise the
     * form is shown first and then the values are copied; a second call copies again without
     * refiring the listener.
     */
    public void setCsvTemplate(CsvTemplate csvTemplate) {
        if (Objects.nonNull(csvTemplate)) {
            isNonEmpty.set(true);
            csvItemModel.setCsvTemplate(csvTemplate);
        }
    }

    /**
     * The controls for one mapping row, matching the Column, MetaData bind and Default value
     * headers: a remove button styled like the add button, a name field, a combo box and a value
     * field.
     */
    private class Field extends HBox {
        private Button bRemove = new Button();
        private TextField name;
        private ComboBox bind;
        private TextField value;

        public Field() {
            bRemove.getStyleClass().add("button-plus");
            name = new TextField();
            bind = new ComboBox();
            value = new TextField();
        }
    }
}
