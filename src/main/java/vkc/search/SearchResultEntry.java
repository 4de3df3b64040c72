package vkc.search;

import java.text.ParseException;
import java.util.Date;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;

/**
 * One document found by Search.search, read from the index, with its score.
 */
public class SearchResultEntry {

    private Integer documentId;
    private String title;
    private Date published;
    private float score;

    /**
     * @throws ParseException when the stored published date cannot be read
     */
    public static SearchResultEntry toSearchResultEntry(Document doc, float score) throws ParseException {
        SearchResultEntry entry = new SearchResultEntry();
        entry.documentId = new Integer(doc.get("documentId"));
        entry.title = doc.get("title");
        if (doc.get("published") != null) {
            entry.published = DateTools.stringToDate(doc.get("published"));
        }
        entry.score = score;
        return entry;
    }

    public Integer getDocumentId() {
        return documentId;
    }

    public String getTitle() {
        return title;
    }

    public Date getPublished() {
        return published;
    }

    public float getScore() {
        return score;
    }
}
