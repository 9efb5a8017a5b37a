/*
 * Top-level Jackson-mapped container for the list of CsvTemplate objects, with a version number
 * and a flag for putting a timestamp in the file name. As in CsvTemplate, the flag also has an
 * @JsonIgnore JavaFX property for UI binding.
 */
package com.dorvevik.uploader.csv;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;

public class CsvTemplates {
    /**
     * Boxed, so it stays null when no value is set.
     */
    private Integer version;
    private boolean timestampInFileName;
    private List<CsvTemplate> csvTemplates;
    @JsonIgnore
    private SimpleBooleanProperty timestampInFileNameProperty = new SimpleBooleanProperty();

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public List<CsvTemplate> getCsvTemplates() {
        return csvTemplates;
    }

    public boolean isTimestampInFileName() {
        return timestampInFileName;
    }

    /**
     * Unlike the CsvTemplate setters, this writes only the field; the property changes only
     * through setTimestampInFileNameProperty.
     */
    public void setTimestampInFileName(boolean timestampInFileName) {
        this.timestampInFileName = timestampInFileName;
    }

    public void setCsvTemplates(List<CsvTemplate> csvTemplates) {
        this.csvTemplates = csvTemplates;
    }

    public boolean isTimestampInFileNameProperty() {
        return timestampInFileNameProperty.get();
    }

    public SimpleBooleanProperty timestampInFileNameProperty() {
        return timestampInFileNameProperty;
    }

    public void setTimestampInFileNameProperty(boolean timestampInFileNameProperty) {
        this.timestampInFileNameProperty.set(timestampInFileNameProperty);
    }
}
