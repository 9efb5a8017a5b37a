/*
 * Part of the stand-in for the maker's web services (see StubServer), not of the product: a plain
 * stand-in for image recognition that computes keywords from the posted image itself. It knows no
 * objects, places or web pages, so the four flags the program sends mean here:
 *   label     - the image's main colours and its orientation (horizontal, vertical, square,
 *               panoramic)
 *   web       - its tone (bright or dark, colorful or monochrome)
 *   landmark  - accepted; the stand-in knows no landmarks and adds nothing
 *   thesaurus - the WordNet related words of the keywords found (StubThesaurus)
 */
package stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

final class StubRecognizer {

    /** A colour counts as a main colour when it covers at least this share of the image. */
    private static final double MAIN_SHARE = 0.08;
    private static final int MAIN_COLOURS = 4;

    private StubRecognizer() {
    }

    static List<String> keywords(byte[] imageBytes, boolean useThesaurus, boolean useLabel, boolean useLandmark,
                                 boolean useWeb, StubThesaurus thesaurus) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
        if (image == null)
            throw new IOException("Not an image this stand-in can read");

        Set<String> keywords = new LinkedHashSet<>();
        if (useLabel) {
            keywords.addAll(mainColours(image));
            keywords.add(orientation(image.getWidth(), image.getHeight()));
        }
        if (useWeb)
            keywords.addAll(tone(image));
        if (useThesaurus && !keywords.isEmpty())
            keywords.addAll(thesaurus.related(new ArrayList<>(keywords), false, false));
        return new ArrayList<>(keywords);
    }

    /** Colour names by share of sampled pixels, largest first, those of at least MAIN_SHARE. */
    private static List<String> mainColours(BufferedImage image) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        int samples = 0;
        for (int[] xy : samplePoints(image)) {
            counts.merge(colourName(image.getRGB(xy[0], xy[1])), 1, Integer::sum);
            samples++;
        }
        List<String> main = new ArrayList<>();
        final int total = samples;
        counts.entrySet().stream()
                .filter(e -> e.getValue() >= total * MAIN_SHARE)
                .sorted((a, b) -> b.getValue() - a.getValue())
                .limit(MAIN_COLOURS)
                .forEach(e -> main.add(e.getKey()));
        return main;
    }

    /** Nearest plain colour name of one pixel, by hue, saturation and brightness. */
    private static String colourName(int rgb) {
        float[] hsb = Color.RGBtoHSB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, null);
        float hue = hsb[0] * 360f;
        float saturation = hsb[1];
        float brightness = hsb[2];
        if (brightness < 0.18f)
            return "black";
        if (saturation < 0.15f)
            return brightness > 0.85f ? "white" : "gray";
        if (hue < 15f || hue >= 345f)
            return brightness < 0.55f ? "brown" : "red";
        if (hue < 40f)
            return brightness < 0.65f ? "brown" : "orange";
        if (hue < 68f)
            return "yellow";
        if (hue < 165f)
            return "green";
        if (hue < 195f)
            return "turquoise";
        if (hue < 255f)
            return "blue";
        if (hue < 290f)
            return "purple";
        return "pink";
    }

    private static String orientation(int width, int height) {
        double ratio = (double) width / height;
        if (ratio >= 2.0 || ratio <= 0.5)
            return "panoramic";
        if (ratio > 1.05)
            return "horizontal";
        if (ratio < 0.95)
            return "vertical";
        return "square";
    }

    /** Mean brightness and saturation of the sampled pixels. */
    private static List<String> tone(BufferedImage image) {
        double brightness = 0;
        double saturation = 0;
        int samples = 0;
        for (int[] xy : samplePoints(image)) {
            int rgb = image.getRGB(xy[0], xy[1]);
            float[] hsb = Color.RGBtoHSB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, null);
            saturation += hsb[1];
            brightness += hsb[2];
            samples++;
        }
        brightness /= samples;
        saturation /= samples;
        List<String> tone = new ArrayList<>();
        if (brightness > 0.65)
            tone.add("bright");
        else if (brightness < 0.35)
            tone.add("dark");
        if (saturation > 0.45)
            tone.add("colorful");
        else if (saturation < 0.1)
            tone.add("monochrome");
        return tone;
    }

    /** About 100 x 100 evenly spread pixels, whatever the image's size. */
    private static List<int[]> samplePoints(BufferedImage image) {
        int stepX = Math.max(1, image.getWidth() / 100);
        int stepY = Math.max(1, image.getHeight() / 100);
        List<int[]> points = new ArrayList<>();
        for (int y = stepY / 2; y < image.getHeight(); y += stepY)
            for (int x = stepX / 2; x < image.getWidth(); x += stepX)
                points.add(new int[]{x, y});
        return points;
    }
}
