/*
 * Part of the stand-in for the maker's web services (see StubServer), not of the product: the
 * thesaurus and description answers, computed from WordNet 3.1 through extjwnl. One instance
 * serves every StubServer of a JVM; its lookups take turns.
 */
package stubs;

import net.sf.extjwnl.JWNLException;
import net.sf.extjwnl.data.IndexWord;
import net.sf.extjwnl.data.IndexWordSet;
import net.sf.extjwnl.data.POS;
import net.sf.extjwnl.data.Pointer;
import net.sf.extjwnl.data.PointerType;
import net.sf.extjwnl.data.Synset;
import net.sf.extjwnl.data.Word;
import net.sf.extjwnl.dictionary.Dictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class StubThesaurus {

    /** Longest description the program's description field keeps. */
    private static final int DESCRIPTION_LIMIT = 200;
    /** Narrower terms taken from a word's first sense. */
    private static final int NARROWER = 6;

    /** Function words of English: they carry no meaning to look up. */
    private static final Set<String> STOP_WORDS = Set.of(
            "a", "an", "the", "and", "or", "but", "nor", "of", "in", "on", "at", "to", "for", "from",
            "by", "with", "without", "into", "onto", "over", "under", "near", "up", "down", "off",
            "out", "about", "as", "is", "are", "was", "were", "be", "been", "it", "its", "this",
            "that", "these", "those", "his", "her", "their", "our", "my", "your", "he", "she",
            "they", "we", "you", "i", "me", "him", "them", "us");

    private static final POS[] IMAGE_ORDER = {POS.NOUN, POS.ADJECTIVE, POS.VERB, POS.ADVERB};
    private static final POS[] VIDEO_ORDER = {POS.VERB, POS.NOUN, POS.ADJECTIVE, POS.ADVERB};

    private final Dictionary dictionary;

    StubThesaurus() throws JWNLException {
        dictionary = Dictionary.getDefaultResourceInstance();
    }

    /**
     * Related words of the given words or phrases, closest first: each phrase itself when WordNet
     * knows it as a whole (e.g. "ice cream"), its meaningful words in their base forms, then the
     * synonyms of every word's first sense, its direct hypernyms (broader terms), its most used
     * hyponyms (narrower terms), and the synonyms of the second and third senses. allSenses (the
     * thesaurus update) takes every sense with its hypernyms. Video lookups prefer verb senses.
     */
    synchronized List<String> related(Collection<String> phrases, boolean isVideo, boolean allSenses) throws JWNLException {
        List<IndexWord> words = new ArrayList<>();
        for (String phrase : phrases) {
            IndexWord whole = phrase.trim().contains(" ") ? first(phrase.trim(), isVideo) : null;
            if (whole != null)
                words.add(whole);
            for (String token : tokens(phrase)) {
                IndexWord word = first(token, isVideo);
                if (word != null)
                    words.add(word);
            }
        }

        Set<String> result = new LinkedHashSet<>();
        for (IndexWord word : words)
            result.add(clean(word.getLemma()));
        int senses = allSenses ? Integer.MAX_VALUE : 3;
        for (IndexWord word : words)
            addLemmas(result, word.getSenses().get(0));
        for (IndexWord word : words)
            for (Synset broader : pointed(word.getSenses().get(0), PointerType.HYPERNYM, Integer.MAX_VALUE))
                addLemmas(result, broader);
        for (IndexWord word : words)
            for (Synset narrower : common(pointed(word.getSenses().get(0), PointerType.HYPONYM, Integer.MAX_VALUE)))
                addLemmas(result, narrower);
        for (IndexWord word : words) {
            List<Synset> all = word.getSenses();
            for (int i = 1; i < all.size() && i < senses; i++) {
                addLemmas(result, all.get(i));
                if (allSenses)
                    for (Synset broader : pointed(all.get(i), PointerType.HYPERNYM, Integer.MAX_VALUE))
                        addLemmas(result, broader);
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * "Red car on the beach" gives "Red car on the beach: red, red color or pigment; car, a motor
     * vehicle with four wheels; ...": the title, then each meaningful word with the definition of
     * its first sense (the gloss before its examples), as many as fit in the description field.
     */
    synchronized String describe(String title) throws JWNLException {
        String text = title.trim().replaceAll("\\s+", " ");
        StringBuilder sb = new StringBuilder(text.isEmpty() ? "" : text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1));
        String separator = ": ";
        Set<String> seen = new LinkedHashSet<>();
        for (String token : tokens(text)) {
            IndexWord word = first(token, false);
            if (word == null || !seen.add(word.getLemma()))
                continue;
            String part = clean(word.getLemma()) + ", " + definition(word.getSenses().get(0));
            if (sb.length() + separator.length() + part.length() + 1 > DESCRIPTION_LIMIT)
                break;
            sb.append(separator).append(part);
            separator = "; ";
        }
        return sb.append(".").toString();
    }

    /** The title's words, lower-cased, without function words. */
    private static List<String> tokens(String phrase) {
        List<String> tokens = new ArrayList<>();
        for (String token : phrase.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}'-]+")) {
            if (!token.isEmpty() && !STOP_WORDS.contains(token))
                tokens.add(token);
        }
        return tokens;
    }

    /** The word's entry in the first part of speech WordNet has it in; base forms are found too. */
    private IndexWord first(String token, boolean isVideo) throws JWNLException {
        IndexWordSet set = dictionary.lookupAllIndexWords(token);
        for (POS pos : isVideo ? VIDEO_ORDER : IMAGE_ORDER) {
            IndexWord word = set.getIndexWord(pos);
            if (word != null && !word.getSenses().isEmpty())
                return word;
        }
        return null;
    }

    /** The synsets a pointer of the given type leads to, at most limit of them. */
    private static List<Synset> pointed(Synset synset, PointerType type, int limit) throws JWNLException {
        List<Synset> targets = new ArrayList<>();
        for (Pointer pointer : synset.getPointers(type)) {
            if (targets.size() == limit)
                break;
            targets.add(pointer.getTargetSynset());
        }
        return targets;
    }

    /**
     * The NARROWER most used of the given synsets, by WordNet's tagged-text counts; synsets never
     * met in those texts are left out.
     */
    private static List<Synset> common(List<Synset> synsets) {
        List<Synset> used = new ArrayList<>();
        for (Synset synset : synsets) {
            if (useCount(synset) > 0)
                used.add(synset);
        }
        used.sort((a, b) -> useCount(b) - useCount(a));
        return used.subList(0, Math.min(NARROWER, used.size()));
    }

    private static int useCount(Synset synset) {
        int count = 0;
        for (Word word : synset.getWords())
            count += word.getUseCount();
        return count;
    }

    /** Proper names (capitalised lemmas such as "Red River") make no keywords and are left out. */
    private static void addLemmas(Set<String> result, Synset synset) {
        for (Word word : synset.getWords()) {
            if (!Character.isUpperCase(word.getLemma().charAt(0)))
                result.add(clean(word.getLemma()));
        }
    }

    /** WordNet writes collocations with "_" and marks some adjectives like "red(a)". */
    private static String clean(String lemma) {
        return lemma.replace('_', ' ').replaceAll("\\(.*?\\)", "").trim();
    }

    private static String definition(Synset synset) {
        String gloss = synset.getGloss();
        int cut = gloss.indexOf(';');
        return (cut >= 0 ? gloss.substring(0, cut) : gloss).trim();
    }
}
