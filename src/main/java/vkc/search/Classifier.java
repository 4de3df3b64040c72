package vkc.search;

import cern.colt.map.OpenIntDoubleHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermFreqVector;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;

import vkc.db.entities.VKCCategory;
import vkc.db.entities.VKCDocument;
import vkc.db.entities.VKCKeyword;
import vkc.db.serializer.VKCDocumentSerializer;
import vkc.exception.DBException;

/**
 * Gives a category its keywords from the documents indexed in it. Each document spreads a weight
 * of 1.0 over its contents terms as the key base counts them; summed over the category's documents
 * this gives a key's category weight c. With g its weight in the key base over all documents, the
 * key scores c * c / g, so keys that are frequent in the category and rare elsewhere come first.
 */
public class Classifier {

    /** the number of keywords a category gets at most */
    public static final int MAX_KEYWORDS = 10;

    /** the number of updateCategory calls running */
    private int running = 0;

    /**
     * @return true while category keywords are computed from the index; Search skips its index
     *         optimization meanwhile
     */
    public synchronized boolean optimizationIsRunning() {
        return running > 0;
    }

    /**
     * Replaces the category's keywords by the terms of its indexed documents that score highest,
     * highest first. A category without indexed contents gets no keywords.
     */
    public void updateCategory(VKCCategory category) throws IOException, DBException {
        synchronized (this) {
            running++;
        }
        Search.startSearch();
        try {
            if (Search.classificationSearcher == null) {
                Search.classificationSearcher = new IndexSearcher(Search.indexDir.getCanonicalPath());
                Search.classificationSearcherCreated = new Date(System.currentTimeMillis());
            }
            IndexSearcher searcher = Search.classificationSearcher;
            Hits hits = searcher.search(new TermQuery(new Term("categoryId", category.getCategoryId().toString())));
            final OpenIntDoubleHashMap scores = new OpenIntDoubleHashMap();
            HashMap terms = new HashMap();
            for (int i = 0; i < hits.length(); i++) {
                TermFreqVector vector = searcher.getIndexReader().getTermFreqVector(hits.id(i), "contents");
                if (vector == null) {
                    continue;
                }
                VKCDocument doc = VKCDocumentSerializer.retrieveDocument(new Integer(hits.doc(i).get("documentId")));
                int langPackId = (doc == null) ? 0 : doc.getLangPackId().intValue();
                int[] freq = vector.getTermFrequencies();
                String[] words = vector.getTerms();
                double freqSum = 0;
                for (int j = 0; j < freq.length; j++) {
                    freqSum += freq[j];
                }
                for (int j = 0; j < freq.length; j++) {
                    int keyId = Search.getKeyIndex(words[j], langPackId, false, 0);
                    if (keyId != 0) {
                        scores.put(keyId, scores.get(keyId) + freq[j] / freqSum);
                        if (!terms.containsKey(new Integer(keyId))) {
                            terms.put(new Integer(keyId), words[j]);
                        }
                    }
                }
            }
            List keyIds = new ArrayList(terms.keySet());
            for (int i = 0; i < keyIds.size(); i++) {
                int keyId = ((Integer) keyIds.get(i)).intValue();
                double c = scores.get(keyId);
                double g = Math.max(Search.idFreqBase.get(keyId), c);
                scores.put(keyId, c * c / g);
            }
            Collections.sort(keyIds, new Comparator() {
                public int compare(Object a, Object b) {
                    return Double.compare(scores.get(((Integer) b).intValue()), scores.get(((Integer) a).intValue()));
                }
            });
            Set keywords = new LinkedHashSet();
            for (int i = 0; i < keyIds.size() && i < MAX_KEYWORDS; i++) {
                keywords.add(new VKCKeyword((String) terms.get(keyIds.get(i))));
            }
            category.setKeywords(keywords);
        } finally {
            Search.searchFinished();
            synchronized (this) {
                running--;
            }
        }
    }
}
