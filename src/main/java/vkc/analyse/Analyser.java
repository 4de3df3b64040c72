package vkc.analyse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import vkc.converter.TdfElement;

/**
 * Analyses the TdfElements of one document. createAnalyser finds the language by counting stop
 * words and returns the analyser of that language. Key words are the stemmed words that are no
 * stop words, each occurrence counting with the weight of its run, so words of headings weigh
 * more. The summary takes the sentences holding the most key weight. The plain Analyser stands for
 * an unknown language: Porter stemming, no stop words, language pack id 0.
 */
public class Analyser {

    static final PorterStemmer porterStemmer = new PorterStemmer();

    /** A sentence ends at . ! or ? followed by white space, or at a paragraph break. */
    private static final Pattern SENTENCE_END = Pattern.compile("(?<=[.!?])\\s+|\\n\\s*\\n");
    /** Words are runs of letters and digits, as TdfAnalyzer's tokenizer sees them. */
    private static final Pattern NO_WORD = Pattern.compile("[^\\p{L}\\p{Nd}]+");

    /** The document text: the runs joined, a line break before a new line, two before a paragraph. */
    String text = "";
    /** stem -> SummaryEntry, in order of first occurrence */
    private LinkedHashMap keys = new LinkedHashMap();
    private ArrayList sentences = new ArrayList();

    /**
     * Takes the language whose stop words occur most often; when they make up less than a tenth of
     * the words the language counts as unknown. Ties go to German, then English, then Spanish.
     */
    public static Analyser createAnalyser(Collection tdfElements) {
        StringBuffer text = new StringBuffer();
        Iterator it = tdfElements.iterator();
        while (it.hasNext()) {
            TdfElement element = (TdfElement) it.next();
            if (element.newLine && text.length() > 0) {
                text.append(element.separated ? "\n\n" : "\n");
            }
            if (element.text != null) {
                text.append(element.text);
            }
        }
        List words = words(text.toString());
        int de = 0, es = 0, gb = 0;
        for (int i = 0; i < words.size(); i++) {
            String word = ((String) words.get(i)).toLowerCase();
            if (Analyser_de.isStopWord(word)) de++;
            if (Analyser_es.isStopWord(word)) es++;
            if (Analyser_gb.isStopWord(word)) gb++;
        }
        int max = Math.max(de, Math.max(es, gb));
        Analyser analyser;
        if (max == 0 || max * 10 < words.size()) {
            analyser = new Analyser();
        } else if (max == de) {
            analyser = new Analyser_de();
        } else if (max == gb) {
            analyser = new Analyser_gb();
        } else {
            analyser = new Analyser_es();
        }
        analyser.text = text.toString();
        analyser.weighKeys(tdfElements);
        analyser.weighSentences();
        return analyser;
    }

    /**
     * The n key words of most weight, heaviest first; fewer if the document has fewer.
     */
    public SummaryEntry[] getKeyWords(int n) {
        return top(keys.values(), n);
    }

    /**
     * The n most important sentences, in the order they appear in the document. A sentence weighs
     * the key weight of its words divided by the square root of its length in words.
     */
    public SummaryEntry[] getSummary(int n) {
        SummaryEntry[] summary = top(sentences, n);
        Arrays.sort(summary, new Comparator() {
            public int compare(Object a, Object b) {
                return ((SummaryEntry) a).pos - ((SummaryEntry) b).pos;
            }
        });
        return summary;
    }

    /**
     * 0 unknown, 1 German, 2 Spanish, 3 English (the ids Search switches on).
     */
    public int getLangPackId() {
        return 0;
    }

    /** lower-case word -> index term; overridden by each language */
    String stem(String word) {
        return porterStemmer.stem(word);
    }

    boolean isStop(String word) {
        return false;
    }

    /**
     * The stem of a lower-cased word that can be a key word, null for stop words, words under three
     * characters and words not starting with a letter.
     */
    private String key(String word) {
        word = word.toLowerCase();
        if (word.length() < 3 || !Character.isLetter(word.charAt(0)) || isStop(word)) {
            return null;
        }
        return stem(word);
    }

    private void weighKeys(Collection tdfElements) {
        Iterator it = tdfElements.iterator();
        while (it.hasNext()) {
            TdfElement element = (TdfElement) it.next();
            List words = words(element.text);
            for (int i = 0; i < words.size(); i++) {
                String word = (String) words.get(i);
                String key = key(word);
                if (key != null) {
                    SummaryEntry entry = (SummaryEntry) keys.get(key);
                    if (entry == null) {
                        entry = new SummaryEntry(word, 0, keys.size());
                        keys.put(key, entry);
                    }
                    entry.weight += Math.max(element.weight, 1);
                }
            }
        }
    }

    private void weighSentences() {
        String[] parts = SENTENCE_END.split(text);
        for (int i = 0; i < parts.length; i++) {
            List words = words(parts[i]);
            if (words.isEmpty()) {
                continue;
            }
            double weight = 0;
            for (int j = 0; j < words.size(); j++) {
                String key = key((String) words.get(j));
                if (key != null && keys.containsKey(key)) {
                    weight += ((SummaryEntry) keys.get(key)).weight;
                }
            }
            String sentence = parts[i].trim().replaceAll("\\s+", " ");
            sentences.add(new SummaryEntry(sentence, weight / Math.sqrt(words.size()), i));
        }
    }

    static List words(String text) {
        ArrayList words = new ArrayList();
        if (text != null) {
            String[] parts = NO_WORD.split(text);
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].length() > 0) {
                    words.add(parts[i]);
                }
            }
        }
        return words;
    }

    private static SummaryEntry[] top(Collection entries, int n) {
        ArrayList list = new ArrayList(entries);
        Collections.sort(list, new Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(((SummaryEntry) b).weight, ((SummaryEntry) a).weight);
            }
        });
        return (SummaryEntry[]) list.subList(0, Math.min(n, list.size())).toArray(new SummaryEntry[0]);
    }

    /**
     * The stop word set of a language: each word of the blank-separated list and its stem, since
     * Search asks with stemmed keys.
     */
    static HashSet stopWords(String list, Analyser language) {
        HashSet set = new HashSet();
        StringTokenizer st = new StringTokenizer(list);
        while (st.hasMoreTokens()) {
            String word = st.nextToken();
            set.add(word);
            set.add(language.stem(word));
        }
        return set;
    }
}
