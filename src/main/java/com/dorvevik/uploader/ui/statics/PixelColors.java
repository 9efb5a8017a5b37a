/*
 * Builds random colors by drawing each RGB channel independently from a uniform range; alpha is
 * either 1 or caller-supplied. The light variants fix the range to [0.9, 1), while the tone
 * overload lets the caller choose the lower bound.
 */
package com.dorvevik.uploader.ui.statics;

import java.util.concurrent.ThreadLocalRandom;

import javafx.scene.paint.Color;

public final class PixelColors {

    public static Color getRandomLightColor() {
        double R = ThreadLocalRandom.current().nextDouble(0.9, 1);
        double G = ThreadLocalRandom.current().nextDouble(0.9, 1);
        double B = ThreadLocalRandom.current().nextDouble(0.9, 1);
        return new Color(R, G, B, 1);
    }
    public static Color getRandomLightColor(double alpha) {
        double R = ThreadLocalRandom.current().nextDouble(0.9, 1);
        double G = ThreadLocalRandom.current().nextDouble(0.9, 1);
        double B = ThreadLocalRandom.current().nextDouble(0.9, 1);
        return new Color(R, G, B, alpha);
    }
    public static Color getRandomColor() {
        double R = ThreadLocalRandom.current().nextDouble(0, 1);
        double G = ThreadLocalRandom.current().nextDouble(0, 1);
        double B = ThreadLocalRandom.current().nextDouble(0, 1);
        return new Color(R, G, B, 1);
    }
    public static Color getRandomColor(double alpha) {
        double R = ThreadLocalRandom.current().nextDouble(0, 1);
        double G = ThreadLocalRandom.current().nextDouble(0, 1);
        double B = ThreadLocalRandom.current().nextDouble(0, 1);
        return new Color(R, G, B, alpha);
    }
    /**
     * Tone sets each channel's lower bound. It must be under 1, since nextDouble rejects an origin
     * not below its bound, and at least 0, since the Color constructor throws on a channel or
     * alpha outside 0..1. Tone 0.9 gives the same range as getRandomLightColor.
     */
    public static Color getRandomColor(double tone, double alpha) {
        double R = ThreadLocalRandom.current().nextDouble(tone, 1);
        double G = ThreadLocalRandom.current().nextDouble(tone, 1);
        double B = ThreadLocalRandom.current().nextDouble(tone, 1);
        return new Color(R, G, B, alpha);
    }



}
