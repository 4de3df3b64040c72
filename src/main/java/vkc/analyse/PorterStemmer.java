package vkc.analyse;

/**
 * English stemmer: hands each lower-case word on to the snowball Porter stemmer ("running" and
 * "runs" both give "run").
 */
public class PorterStemmer {

    private org.tartarus.snowball.ext.PorterStemmer stemmer = new org.tartarus.snowball.ext.PorterStemmer();

    /**
     * Synchronized, since the snowball stemmer keeps the word in its own state and one instance is
     * shared.
     */
    public synchronized String stem(String word) {
        stemmer.setCurrent(word);
        stemmer.stem();
        return stemmer.getCurrent();
    }
}
