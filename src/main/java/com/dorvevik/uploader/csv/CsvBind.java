package com.dorvevik.uploader.csv;

import com.dorvevik.uploader.media.Media;
import com.dorvevik.uploader.meta.MetaData;

import java.util.Objects;

public enum  CsvBind {
    /**
     * Define a file final name
     */
    FILE,
    /**
     * Define a title
     *
     * MetaData::title
     */
    TITLE,
    /**
     * Define a description
     *
     * MetaData::description
     */
    DESCRIPTION,
    /**
     * Define keywords
     *
     * MetaData::keywords
     */
    KEYWORDS,
    /**
     * Is editorial or not
     */
    EDITORIAL,
    /**
     * Creation date of media
     */
    CREATED_DATE;

    /**
     * Get a bound value
     *
     * @param csvField CsvField
     * @param media Media
     * @return String
     */
    public static String getBoundValue(CsvField csvField, Media media) {

        if (Objects.isNull(csvField.getBind())) {
            return csvField.getValue();
        }

        MetaData metaData = media.export();

        switch (csvField.getBind()) {
            case FILE:
                return getValue(csvField.getValue(), metaData.getFileName());
            case TITLE:
                return getValue(csvField.getValue(), metaData.getTitle());
            case DESCRIPTION:
                return getValue(csvField.getValue(),metaData.getDescription());
            case KEYWORDS:
                return getValue(csvField.getValue(), metaData.keywordsToString());
            case EDITORIAL:
                return media.isEditorial() ? csvField.getType() == CsvType.Bit ? "1" : "yes" : csvField.getType() == CsvType.Bit ? "0" : "no";
            case CREATED_DATE:
                return metaData.getCreationDateTime();
        }
        return csvField.getValue();
    }

    /**
     * Get a value, or the default value if the original is empty
     *
     * @param defaultValue String
     * @param value String
     * @return String
     */
    private static String getValue(String defaultValue, String value) {
        if (value == null || value.length() == 0) {
            return  defaultValue;
        }
        return value;
    }
}
