/*
 * Color themes, each with a lowercase name. getTheme upper-cases its argument before calling
 * valueOf, so an unknown name throws IllegalArgumentException.
 */
package com.dorvevik.uploader.configuration;

public enum PixelTheme {

    WHITE("white"),
    BLACK("black");

    private String color;

    PixelTheme(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public PixelTheme getTheme(String color) {
        return PixelTheme.valueOf(color.toUpperCase());
    }

}
