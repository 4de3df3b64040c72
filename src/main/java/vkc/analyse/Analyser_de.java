/*
 * Specialises Analyser for German, stemming with the German stemmer and dropping German stop
 * words.
 */
package vkc.analyse;

import java.util.HashSet;

import vkc.search.NNVKCGermanStemmer;

/**
 * Analyser for German texts: German stemming and stop words, language pack id 1.
 */
public class Analyser_de extends Analyser {

    /**
     * Shared with SearchAnalyzer, which adds this stem to each query word, so index keys and query
     * variants agree.
     */
    static final NNVKCGermanStemmer germanStemmer = new NNVKCGermanStemmer();

    /**
     * Declared after germanStemmer because static fields initialise in order, and stem() on the
     * temporary Analyser_de would otherwise see a null stemmer. The set holds each word and its
     * stem.
     */
    private static final HashSet stopWords = stopWords(
        "aber alle allem allen aller alles als also am an auch auf aus bei beim bin bis bist da damit "
        + "dann das dass daß dem den denn der des dich die dies diese diesem diesen dieser dieses dir "
        + "doch dort du durch ein eine einem einen einer eines er es etwas euch für gegen hat hatte "
        + "haben hier ich ihm ihn ihnen ihr ihre im in ist ja jede jeder jedoch kann kein keine mich "
        + "mir mit muss nach nicht noch nur ob oder ohne sehr sei sein seine sich sie sind so soll "
        + "über um und uns unter vom von vor war waren was weil wenn werden wie wieder wir wird wo "
        + "wurde zu zum zur zwischen", new Analyser_de());

    /**
     * True for a lower-case German stop word or the stem of one.
     */
    public static boolean isStopWord(String word) {
        return stopWords.contains(word);
    }

    public int getLangPackId() {
        return 1;
    }

    String stem(String word) {
        return germanStemmer.stem(word);
    }

    boolean isStop(String word) {
        // Makes key() and TdfAnalyzer's KeyFilter skip German stop words.
        return isStopWord(word);
    }
}
