package vkc.analyse;

import java.util.HashSet;

/**
 * Analyser for Spanish texts: Spanish stop words, language pack id 2. Words are only lower-cased,
 * not stemmed, as Search keeps its Spanish keys.
 */
public class Analyser_es extends Analyser {

    private static final HashSet stopWords = stopWords(
        "a al algo algunos ante antes aquí bien como con contra cual cuando de del desde donde "
        + "durante e el él ella ellos en entre era es esa ese eso esta está están este esto estos "
        + "fue ha hay hasta la las le les lo los más me mi mucho muy nada ni no nos o otra otro "
        + "para pero poco por porque que qué quien se ser si sí sin sobre son su sus también tan "
        + "tanto te todo todos tu un una uno unos y ya yo", new Analyser_es());

    /**
     * True for a lower-case Spanish stop word.
     */
    public static boolean isStopWord(String word) {
        return stopWords.contains(word);
    }

    public int getLangPackId() {
        return 2;
    }

    String stem(String word) {
        return word;
    }

    boolean isStop(String word) {
        return isStopWord(word);
    }
}
