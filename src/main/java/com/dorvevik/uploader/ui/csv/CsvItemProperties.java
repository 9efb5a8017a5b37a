/*
 * Holds JavaFX properties that mirror one CsvTemplate, so controls can bind to them. Each scalar
 * property overrides set to write the new value into the template created in the constructor; a
 * setter, setCsvTemplate or a bound control all update that template. setCsvTemplate copies
 * another template's values in without replacing the internal reference, so getCsvTemplate keeps
 * returning the same object. Delimiter and quotes are one-character strings, converted to and from
 * CsvDelimiter and CsvQuotes through that character.
 */
package com.dorvevik.uploader.ui.csv;

import com.dorvevik.uploader.csv.CsvDelimiter;
import com.dorvevik.uploader.csv.CsvField;
import com.dorvevik.uploader.csv.CsvQuotes;
import com.dorvevik.uploader.csv.CsvTemplate;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class CsvItemProperties{
    /**
     * Target of every write-through. Field initializers only create the properties, and set is
     * first called after the constructor has assigned this, so the writes find it non-null.
     */
    private CsvTemplate csvTemplate;

    // Each property writes its new value through to the backing template
    private SimpleStringProperty stock = new SimpleStringProperty(){
        // super.set runs first, so listeners and bound controls see the value before it reaches
        // the template.
        @Override
        public void set(String newValue) {
            super.set(newValue);
            csvTemplate.setStock(newValue);
        }
    };
    private SimpleStringProperty csvFile = new SimpleStringProperty(){
        @Override
        public void set(String newValue) {
            super.set(newValue);
            csvTemplate.setCsvFile(newValue);
        }
    };
    private SimpleStringProperty delimiter = new SimpleStringProperty(){
        @Override
        public void set(String newValue) {
            super.set(newValue);
            // Only the first character counts: "," and ",;" both map through ','. An empty string
            // throws StringIndexOutOfBoundsException, and null throws NullPointerException.
            csvTemplate.setDelimiter(CsvDelimiter.getDelimiter(newValue.charAt(0)));
        }
    };
    private SimpleStringProperty quotes = new SimpleStringProperty(){
        @Override
        public void set(String newValue) {
            super.set(newValue);
            // Same rule as the delimiter: the first character is converted, and empty or null
            // input throws before the template changes, though after super.set has already stored
            // it.
            csvTemplate.setQuotes(CsvQuotes.getQuotes(newValue.charAt(0)));
        }
    };
    private SimpleBooleanProperty enable = new SimpleBooleanProperty(){
        @Override
        public void set(boolean newValue) {
            super.set(newValue);
            csvTemplate.setEnable(newValue);
        }
    };
    private SimpleBooleanProperty firstRowHeader = new SimpleBooleanProperty(){
        @Override
        public void set(boolean newValue) {
            super.set(newValue);
            csvTemplate.setFirstRowHeader(newValue);
        }
    };
    /**
     * The list is not written through: edits to it do not reach the template.
     */
    private ObservableList<CsvField> fields = FXCollections.observableArrayList();

    public CsvItemProperties() {
        this.csvTemplate = new CsvTemplate();
    }

    public CsvTemplate getCsvTemplate() {
        return csvTemplate;
    }

    public void setCsvTemplate(CsvTemplate csvTemplate) {
        // Each set writes through, so after these six calls the internal template holds the given
        // template's scalar values.
        stock.set(csvTemplate.getStock());
        csvFile.set(csvTemplate.getCsvFile());
        // This is a round trip: the delimiter becomes a char, then a one-character string, and the
        // delimiter override turns it back through charAt(0).
        delimiter.set(Character.toString(CsvDelimiter.getChar(csvTemplate.getDelimiter())));
        quotes.set(Character.toString(CsvQuotes.getChar(csvTemplate.getQuotes())));
        enable.set(csvTemplate.isEnable());
        firstRowHeader.set(csvTemplate.isFirstRowHeader());
        // Clearing and then adding replaces the contents in place, so observers of this list keep
        // working; the elements are copied into this list, not linked to the template's list.
        fields.clear();
        fields.addAll(csvTemplate.getFields());
    }

    public String getStock() {
        return stock.get();
    }

    public SimpleStringProperty stockProperty() {
        return stock;
    }

    public void setStock(String stock) {
        this.stock.set(stock);
    }

    public String getCsvFile() {
        return csvFile.get();
    }

    public SimpleStringProperty csvFileProperty() {
        return csvFile;
    }

    public void setCsvFile(String csvFile) {
        this.csvFile.set(csvFile);
    }

    public String getDelimiter() {
        return delimiter.get();
    }

    public SimpleStringProperty delimiterProperty() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter.set(delimiter);
    }

    public String getQuotes() {
        return quotes.get();
    }

    public SimpleStringProperty quotesProperty() {
        return quotes;
    }

    public void setQuotes(String quotes) {
        this.quotes.set(quotes);
    }

    public boolean isEnable() {
        return enable.get();
    }

    public SimpleBooleanProperty enableProperty() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable.set(enable);
    }

    public boolean isFirstRowHeader() {
        return firstRowHeader.get();
    }

    public SimpleBooleanProperty firstRowHeaderProperty() {
        return firstRowHeader;
    }

    public void setFirstRowHeader(boolean firstRowHeader) {
        this.firstRowHeader.set(firstRowHeader);
    }

    public ObservableList<CsvField> getFields() {
        return fields;
    }

    /**
     * This replaces the list reference, so code that kept the earlier getFields() result no longer
     * sees later contents set by setCsvTemplate.
     */
    public void setFields(ObservableList<CsvField> fields) {
        this.fields = fields;
    }
}
