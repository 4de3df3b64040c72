package vkc.db.entities;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A search query registered by a user: its elements, each a query field such as
 * "NAME:(value)" or "DATE:[from TO to]", keyed by the field part up to the bracket.
 */
public class VKCSearchQuery implements Serializable {

    private Integer queryId;
    private Integer userId;
    private Map queryElements = new HashMap();
    private String subjectForNotification;

    public Integer getQueryId() {
        return queryId;
    }

    public void setQueryId(Integer queryId) {
        this.queryId = queryId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Map getQueryElements() {
        return queryElements;
    }

    public void setQueryElements(Map queryElements) {
        this.queryElements = queryElements;
    }

    public String getSubjectForNotification() {
        return subjectForNotification;
    }

    public void setSubjectForNotification(String subjectForNotification) {
        this.subjectForNotification = subjectForNotification;
    }

    /**
     * @return the elements joined into one query, "" when there are none.
     */
    public String getSearchQuery() {
        StringBuffer buf = new StringBuffer();
        for (Iterator it = queryElements.values().iterator(); it.hasNext();) {
            if (buf.length() > 0) buf.append(" AND ");
            buf.append(it.next());
        }
        return buf.toString();
    }
}
