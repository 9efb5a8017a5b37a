/*
 * Holds durations in milliseconds and one timestamp pattern; ONE_HALF_SECOND is 1500 ms, one and a
 * half seconds, and defaultFormat repeats the formatter's 24-hour pattern as a plain string.
 */
package com.dorvevik.uploader.ui.statics;

import java.time.format.DateTimeFormatter;

public final class PixelTimes {

    public static final int ONE_SECOND = 1000;
    public static final int ONE_HALF_SECOND = 1500;
    public static final int TWO_SECONDS = 2000;
    public static final int THREE_SECONDS = 3000;
    public static final int TEN_SECONDS = 10000;


    public static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss");
    public static final String defaultFormat = "yyyy:MM:dd HH:mm:ss";


}
