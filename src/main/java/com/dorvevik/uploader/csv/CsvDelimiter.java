package com.dorvevik.uploader.csv;

public enum CsvDelimiter {
    COMMA,
    TAB,
    SPACE,
    QUOTES;

    /**
     * Get char representation
     *
     * @param delimiter CsvDelimiter
     * @return char
     */
    public static char getChar(CsvDelimiter delimiter) {
        switch (delimiter) {
            case COMMA:
                return ',';
            case TAB:
                return '\t';
            case SPACE:
                return ' ';
        }
        return 0;
    }

    /**
     * Get a delimiter
     *
     * @param character char
     * @return CsvDelimiter
     */
    public static CsvDelimiter getDelimiter(char character) {
        switch (character) {
            case ',':
                return COMMA;
            case '\t':
                return TAB;
            case ' ':
                return SPACE;
        }
        return null;
    }
}
