package vkc.analyse;

import java.util.HashSet;

/**
 * Analyser for English texts: Porter stemming and English stop words, language pack id 3.
 */
public class Analyser_gb extends Analyser {

    private static final HashSet stopWords = stopWords(
        "a about after all also an and any are as at be because been being but by can could did do "
        + "does for from had has have he her him his how i if in into is it its just may me more "
        + "most my no not now of on one only or other our out over she should so some such than "
        + "that the their them then there these they this those to too under up upon us very was "
        + "we were what when where which while who why will with would you your", new Analyser_gb());

    /**
     * True for a lower-case English stop word or its Porter stem ("this" or "thi").
     */
    public static boolean isStopWord(String word) {
        return stopWords.contains(word);
    }

    public int getLangPackId() {
        return 3;
    }

    boolean isStop(String word) {
        return isStopWord(word);
    }
}
