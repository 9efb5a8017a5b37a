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
        char unused = 0;
        return unused;
    }

    /**
     * Get a delimiter
     *
     * @param passed char
     * @return CsvDelimiter
     */
    public static CsvDelimiter getDelimiter(char passed) {
        switch (passed) {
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
