/*
 * Holds shared string constants: a charset name, button labels and file extensions kept lowercase
 * without a leading dot, e.g. "jpg" rather than ".jpg".
 */
package com.dorvevik.uploader.ui.statics;

public final class PixelStrings {

    public static final String UTF8 = "UTF-8";

    public static final String CANCEL = "Cancel";
    public static final String CLOSE = "Close";
    public static final String ENABLE = "Enable";


    public static final String EXT_JPG = "jpg";
    public static final String EXT_EPS = "eps";
    public static final String EXT_MOV = "mov";
    public static final String EXT_MP4 = "mp4";



}
