package vkc.search;

import org.tartarus.snowball.ext.GermanStemmer;

/**
 * German stemmer: hands each lower-case word on to the snowball German stemmer, which also folds
 * umlauts and sharp s ("häuser" and "haus" both give "haus").
 */
public class NNVKCGermanStemmer {

    private GermanStemmer stemmer = new GermanStemmer();

    /**
     * Synchronized, since the snowball stemmer keeps the word in its own state and Search shares
     * one instance.
     */
    public synchronized String stem(String word) {
        stemmer.setCurrent(word);
        stemmer.stem();
        return stemmer.getCurrent();
    }
}
