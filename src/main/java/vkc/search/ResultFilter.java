package vkc.search;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.Filter;
import org.apache.lucene.util.OpenBitSet;

/**
 * Lets through the indexed documents that were published between from and until (both included),
 * have the document type (extension) asked for, lie in one of the valid categories, are among the
 * valid document ids and were accessed at least minCount times. A null condition, and a document
 * type of "" or "*", lets every document through.
 */
public class ResultFilter extends Filter {

    private String from;
    private String until;
    private String documentType;
    private Set validCategories;
    /** Integer document ids, null for all */
    Set validDocumentIds = null;
    /** the least access count, null for any */
    Integer minCount = null;

    public ResultFilter(Date from, Date until, String documentType, Set validCategories) {
        this.from = (from == null) ? null : DateTools.dateToString(from, DateTools.Resolution.MILLISECOND);
        this.until = (until == null) ? null : DateTools.dateToString(until, DateTools.Resolution.MILLISECOND);
        this.documentType = ("*".equals(documentType) || "".equals(documentType)) ? null : documentType;
        this.validCategories = validCategories;
    }

    public DocIdSet getDocIdSet(IndexReader reader) throws IOException {
        OpenBitSet bits = new OpenBitSet(reader.maxDoc());
        for (int i = 0; i < reader.maxDoc(); i++) {
            if (!reader.isDeleted(i) && accepts(reader.document(i))) {
                bits.set(i);
            }
        }
        return bits;
    }

    private boolean accepts(Document doc) {
        String published = doc.get("published");
        if (from != null && (published == null || published.compareTo(from) < 0)) {
            return false;
        }
        if (until != null && (published == null || published.compareTo(until) > 0)) {
            return false;
        }
        if (documentType != null && !documentType.equalsIgnoreCase(doc.get("docTypeName"))) {
            return false;
        }
        if (validCategories != null && !contains(validCategories, doc.get("categoryId"))) {
            return false;
        }
        if (validDocumentIds != null && !contains(validDocumentIds, doc.get("documentId"))) {
            return false;
        }
        return minCount == null || Integer.parseInt(doc.get("accessCount")) >= minCount.intValue();
    }

    private static boolean contains(Set ids, String id) {
        return id != null && ids.contains(new Integer(id));
    }
}
