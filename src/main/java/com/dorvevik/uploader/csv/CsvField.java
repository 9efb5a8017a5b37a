package com.dorvevik.uploader.csv;

/**
 * One column of a CSV template as stored in csv2.json: the header name, the default value, the
 * media value it is bound to (null for a fixed value) and how that value is written.
 */
public class CsvField {
    private String name;
    private String value;
    private CsvBind bind;
    private CsvType type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public CsvBind getBind() {
        return bind;
    }

    public void setBind(CsvBind bind) {
        this.bind = bind;
    }

    public CsvType getType() {
        return type;
    }

    public void setType(CsvType type) {
        this.type = type;
    }
}
