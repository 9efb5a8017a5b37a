/*
 * Holds one CSV export template as a Jackson-mapped bean: target stock, output file, delimiter,
 * quote style, field list and two flags. The enable and first-row-header flags are each kept
 * twice, as a plain field that is serialized and as a JavaFX SimpleBooleanProperty marked
 * @JsonIgnore for UI binding. The plain setters write both copies, while the property setters
 * write only the property.
 */
package com.dorvevik.uploader.csv;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;

@SuppressWarnings("ALL")
public class CsvTemplate {
    private String stock;
    private String csvFile;
    /**
     * CsvDelimiter.getChar turns COMMA, TAB and SPACE into their characters and gives 0 for
     * QUOTES.
     */
    private CsvDelimiter delimiter;
    /**
     * CsvQuotes.getChar turns a null or EMPTY value into a space.
     */
    private CsvQuotes quotes;
    private boolean enable;
    private boolean firstRowHeader;
    /**
     * Each CsvField becomes cell text through CsvBind.getBoundValue, which falls back to the
     * field's own value when it has no bind.
     */
    private List<CsvField> fields;
    @JsonIgnore
    private SimpleBooleanProperty enableProperty = new SimpleBooleanProperty();
    @JsonIgnore
    private SimpleBooleanProperty isFirstRowHeaderProperty = new SimpleBooleanProperty();

    public String getStock() {
        return stock;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public String getCsvFile() {
        return csvFile;
    }

    public void setCsvFile(String csvFile) {
        this.csvFile = csvFile;
    }

    public CsvDelimiter getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(CsvDelimiter delimiter) {
        this.delimiter = delimiter;
    }

    public CsvQuotes getQuotes() {
        return quotes;
    }

    public void setQuotes(CsvQuotes quotes) {
        this.quotes = quotes;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        enableProperty.set(enable);
        this.enable = enable;
    }

    public boolean isFirstRowHeader() {
        return firstRowHeader;
    }

    public void setFirstRowHeader(boolean firstRowHeader) {
        isFirstRowHeaderProperty.set(firstRowHeader);
        this.firstRowHeader = firstRowHeader;
    }

    public List<CsvField> getFields() {
        return fields;
    }

    public void setFields(List<CsvField> fields) {
        this.fields = fields;
    }

    public boolean isEnableProperty() {
        return enableProperty.get();
    }

    public SimpleBooleanProperty enableProperty() {
        return enableProperty;
    }

    /**
     * Changes only the property; isEnable keeps returning the old field value until setEnable is
     * called.
     */
    public void setEnableProperty(boolean enableProperty) {
        this.enableProperty.set(enableProperty);
    }

    public boolean isIsFirstRowHeaderProperty() {
        return isFirstRowHeaderProperty.get();
    }

    public SimpleBooleanProperty isFirstRowHeaderProperty() {
        return isFirstRowHeaderProperty;
    }

    public void setIsFirstRowHeaderProperty(boolean isFirstRowHeaderProperty) {
        this.isFirstRowHeaderProperty.set(isFirstRowHeaderProperty);
    }
}
