/*
 * Turns comma-separated text into an ordered, duplicate-free set of cleaned, lower-cased keywords,
 * dropping pieces that end up empty.
 */
package com.dorvevik.uploader.meta;

import java.util.LinkedHashSet;
import java.util.Set;

public class KeywordUtil {

    public static Set<String> stringToKeywords(String newValue) {
        Set<String> keywords = new LinkedHashSet<>();
        String[] tmpValue = newValue.split(",");
        for (int i = 0; i < tmpValue.length; i++) {
            // E.g. " Foo,, BAR!  baz" splits into three pieces and yields "foo" and "bar baz"; the
            // empty middle piece is skipped.
            tmpValue[i] = tmpValue[i].trim()
                    .toLowerCase()
                    .replaceAll("[^a-zA-ZÀ-ÿ0-9'\\-\\s]", "") // keep only letters, digits, apostrophes, hyphens and whitespace
                    .replaceAll(" +", " ");
            if (!tmpValue[i].equals("")) {
                keywords.add(tmpValue[i]);
            }
        }
        return keywords;
    }

}
