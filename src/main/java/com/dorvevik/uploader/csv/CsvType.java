package com.dorvevik.uploader.csv;

public enum CsvType {
    /**
     * String
     */
    String,
    /**
     * Affects bind type CsvBind.EDITORIAL, which is then written as 1 or 0.
     */
    Bit
}
