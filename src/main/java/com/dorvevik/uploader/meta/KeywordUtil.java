/*
 * Turns comma-separated text into an ordered, duplicate-free set of cleaned, lower-cased keywords,
 * dropping pieces that end up empty.
 */
package com.dorvevik.uploader.meta;

import java.util.LinkedHashSet;
import java.util.Set;

public class KeywordUtil {

    public static Set<String> stringToKeywords(String text) {
        Set<String> keywords = new LinkedHashSet<>();
        String[] pieces = text.split(",");
        for (int i = 0; i < pieces.length; i++) {
            // E.g. " Foo,, BAR!  baz" splits into three pieces and yields "foo" and "bar baz"; the
            // empty middle piece is skipped.
            pieces[i] = pieces[i].trim()
                    .toLowerCase()
                    .replaceAll("[^a-zA-ZÀ-ÿ0-9'\\-\\s]", "") // keep only letters, digits, apostrophes, hyphens and whitespace
                    .replaceAll(" +", " ");
            if (!pieces[i].equals("")) {
                keywords.add(pieces[i]);
            }
        }
        return keywords;
    }

}
