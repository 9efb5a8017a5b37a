/*
 * Checks the spelling of keywords, titles and descriptions against the en_US morfologik speller
 * dictionary of english-pos-dict. The user's own dictionary and the anti dictionary of words never
 * to show are plain files in the .dorvevik folder, one entry a line, read once when the checker is
 * made and appended to on every addition.
 */
package com.dorvevik.uploader.spelling;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.configuration.PixelConfigProperty;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import morfologik.speller.Speller;
import morfologik.stemming.Dictionary;

/**
 * Singleton reached through getInstance; the dictionary is loaded when the class is first used,
 * which PixelController does on a background thread.
 */
public class SpellChecker {

    private static final String DICTIONARY = "/org/languagetool/resource/en/hunspell/en_US.dict";
    /**
     * Words are split the way PixelItem splits a title or description before checking it.
     */
    private static final String WORD_SEPARATORS = "[ .,;:!?\\-/\\\\]";

    private static final Path userDictionaryLocation = Paths.get(PixelConfigProperty.HOME_DIR,
            PixelConfigProperty.CONFIG_DIR, "user.dic");
    private static final Path antiDictionaryLocation = Paths.get(PixelConfigProperty.HOME_DIR,
            PixelConfigProperty.CONFIG_DIR, "anti.dic");

    /**
     * Declared after the paths above, which the constructor reads.
     */
    private static final SpellChecker INSTANCE = new SpellChecker();

    private Speller speller;
    private final Set<String> userDictionary = new HashSet<>();
    private final Set<String> antiDictionary = new HashSet<>();
    /**
     * False until bound, so nothing is reported misspelled before the setting is known.
     */
    private final SimpleBooleanProperty isChecking = new SimpleBooleanProperty();

    public static SpellChecker getInstance() {
        return INSTANCE;
    }

    private SpellChecker() {
        try {
            speller = new Speller(Dictionary.read(SpellChecker.class.getResource(DICTIONARY)));
            if (Files.exists(userDictionaryLocation))
                userDictionary.addAll(Files.readAllLines(userDictionaryLocation, StandardCharsets.UTF_8));
            if (Files.exists(antiDictionaryLocation))
                antiDictionary.addAll(Files.readAllLines(antiDictionaryLocation, StandardCharsets.UTF_8));
        } catch (IOException e) {
            PixelConfig.logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Follows the "Spell Checking" setting; while it is off every text is correct.
     */
    public void bindIsChecking(BooleanProperty property) {
        isChecking.bind(property);
    }

    /**
     * A text is correct when it is in the user dictionary as a whole, or when each of its words is
     * in the user dictionary or the speller's. Anything in the anti dictionary, whole or as one of
     * the words, is never correct. Keywords are lower case, so a word whose capitalised form is
     * known (a name such as "paris") also passes.
     */
    public boolean isCorrect(String text) {
        if (!isChecking.get())
            return true;
        if (antiDictionary.contains(text))
            return false;
        if (userDictionary.contains(text))
            return true;

        for (String word : text.split(WORD_SEPARATORS)) {
            if (antiDictionary.contains(word))
                return false;
            if (!userDictionary.contains(word) && speller.isMisspelled(word)
                    && speller.isMisspelled(capitalize(word)))
                return false;
        }
        return true;
    }

    /**
     * Replacements for the text, lower cased like keywords: each misspelled word of a phrase is
     * replaced in turn by the speller's candidates, the rest of the phrase is kept. Nothing in the
     * anti dictionary is offered.
     */
    public List<String> getSuggestion(String text) {
        Set<String> suggestions = new LinkedHashSet<>();
        String[] words = text.split(" ");
        for (int i = 0; i < words.length; i++) {
            if (isCorrect(words[i]))
                continue;

            for (String candidate : speller.findReplacements(words[i])) {
                String replacement = candidate.toLowerCase();
                String[] phrase = words.clone();
                phrase[i] = replacement;
                String suggestion = String.join(" ", phrase);
                if (!antiDictionary.contains(replacement) && !antiDictionary.contains(suggestion)
                        && !suggestion.equals(text))
                    suggestions.add(suggestion);
            }
        }
        return new ArrayList<>(suggestions);
    }

    public void addToUserDictionary(String word) {
        if (userDictionary.add(word))
            append(userDictionaryLocation, word);
    }

    public void addToAntiDictionary(String word) {
        if (antiDictionary.add(word))
            append(antiDictionaryLocation, word);
    }

    private void append(Path location, String word) {
        try {
            Files.write(location, Collections.singletonList(word), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            PixelConfig.logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    private static String capitalize(String word) {
        return word.isEmpty() ? word : word.substring(0, 1).toUpperCase() + word.substring(1);
    }

}
