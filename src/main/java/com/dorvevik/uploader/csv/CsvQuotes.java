package com.dorvevik.uploader.csv;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public enum CsvQuotes {
    /**
     * Single quote
     */
    @JsonProperty("'") QUOTE,
    /**
     * Double quote
     */
    @JsonProperty("\"") DOUBLE_QUOTES,
    /**
     * No quote character
     */
    @JsonProperty("") EMPTY;

    /**
     * Get quotes as char
     *
     * @param quotes CsvQuotes
     * @return char
     */
    public static char getChar(CsvQuotes quotes) {
        if (Objects.isNull(quotes) || quotes == CsvQuotes.EMPTY) {
           return ' ';
        }

        switch (quotes) {
            case QUOTE:
                return '\'';
        }

        return '"';
    }

    /**
     * Get a quote
     *
     * @param character char
     * @return CsvQuotes
     */
    public static CsvQuotes getQuotes(char character) {

        if (character <= 0) {
            return EMPTY;
        }

        switch (character) {
            case '\'':
                return QUOTE;
            case '"':
                return DOUBLE_QUOTES;
        }

        return EMPTY;
    }
}
