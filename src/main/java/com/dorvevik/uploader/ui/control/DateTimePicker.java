/*
 * DatePicker that also keeps a time of day, holding a full LocalDateTime in dateTimeValue
 * alongside the picker's LocalDate value. Listeners copy changes each way: a picked date keeps the
 * stored time, and a new date-time pushes its date into the picker. InternalConverter produces and
 * parses the editor text with the current format pattern. Losing editor focus commits any typed
 * text.
 */
package com.dorvevik.uploader.ui.control;

import com.dorvevik.uploader.ui.statics.PixelTimes;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.DatePicker;
import javafx.util.StringConverter;

public class DateTimePicker extends DatePicker {

    private ObjectProperty<LocalDateTime> dateTimeValue = new SimpleObjectProperty<>(LocalDateTime.now());
    private DateTimeFormatter formatter;
    private ObjectProperty<String> format = new SimpleObjectProperty<String>(){
        @Override
        public void set(String newValue) {
            super.set(newValue);
            // The pattern is stored before it is parsed, so an invalid pattern throws
            // IllegalArgumentException with the new string already set.
            formatter = DateTimeFormatter.ofPattern(newValue);
        }
    };
    private ObjectProperty<String> textProperty = new SimpleObjectProperty<>();

    public DateTimePicker() {
        // This must run before the converter is installed, so that formatter is non-null when text
        // is first produced.
        setFormat(PixelTimes.defaultFormat);
        setConverter(new InternalConverter());

        valueProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue == null){
                dateTimeValue.set(null);
            }else{
                // With no stored date-time the current clock time is used; otherwise the old time
                // is kept, so picking another day at 14:30 stays at 14:30.
                if(dateTimeValue.get()== null){
                    dateTimeValue.set(LocalDateTime.of(newValue, LocalTime.now()));
                }else{
                    LocalTime time = dateTimeValue.get().toLocalTime();
                    dateTimeValue.set(LocalDateTime.of(newValue, time));
                }
            }
        });

        // Setting the picker value fires the listener above, which rebuilds an equal
        // LocalDateTime. Change listeners do not fire on equal values, so the round trip stops
        // there.
        dateTimeValue.addListener((observable, oldValue, newValue) -> {
            setValue(newValue == null ? null : newValue.toLocalDate());
        });

        //Needed to keep date synchronized on editor with date from dateTimeValue
        getEditor().focusedProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue) simulateEnterPressed();
        });
    }

    private void simulateEnterPressed(){ getEditor().commitValue();}

    public LocalDateTime getDateTimeValue(){
        return dateTimeValue.get();
    }

    public void setDateTimeValue(LocalDateTime dateTimeValue){
        this.dateTimeValue.set(dateTimeValue);
    }

    public ObjectProperty<LocalDateTime> dateTimeValueProperty() {
        return dateTimeValue;
    }

    public ObjectProperty<String> textProperty() {
        return textProperty;
    }

    public void setTextProperty(String textProperty) {
        this.textProperty.set(textProperty);
    }

    public String getFormat() {
        return format.get();
    }

    public ObjectProperty<String> formatProperty() {
        return format;
    }

    public void setFormat(String format) {
        this.format.set(format);
    }

    class InternalConverter extends StringConverter<LocalDate> {

        @Override
        public String toString(LocalDate object) {
            // The argument is ignored: the editor shows the whole stored date-time, or empty text
            // when there is none.
            LocalDateTime value = getDateTimeValue();
            return value != null ? value.format(formatter) : "";
        }

        @Override
        public LocalDate fromString(String value) {
            if(value == null || value.isEmpty()){
                dateTimeValue.set(null);
                return null;
            }
            // The text must match the whole pattern, date and time, or LocalDateTime.parse throws
            // DateTimeParseException.
            dateTimeValue.set(LocalDateTime.parse(value,formatter));
            return dateTimeValue.get().toLocalDate();
        }
    }

}
