package vkc.db.entities;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.lucene.document.DateTools;
import org.apache.struts.util.MessageResources;

import vkc.db.serializer.VKCCategorySerializer;
import vkc.exception.DBException;
import vkc.util.DateUtils;
import vkc.util.StringUtils;

/**
 * A search query registered by a user: its elements, each a query field such as
 * "NAME:(value)" or "DATE:[from TO to]", keyed by the field part up to the bracket.
 * The messenger edits the free text, held as the element "(text)", the creation date range
 * "creationDate:[from TO until]", the category "categoryId:(id)" and the document type
 * "docTypeName:(extension)"; the last two are no part of the search query but passed beside it.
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
        readCreationDate();
    }

    public String getSubjectForNotification() {
        return subjectForNotification;
    }

    public void setSubjectForNotification(String subjectForNotification) {
        this.subjectForNotification = subjectForNotification;
    }

    /**
     * @return the elements but category and document type joined into one query, "" when there
     *         are none.
     */
    public String getSearchQuery() {
        StringBuffer buf = new StringBuffer();
        for (Iterator it = queryElements.values().iterator(); it.hasNext();) {
            String element = (String) it.next();
            if (element.startsWith(CATEGORY) || element.startsWith(DOCTYPE)) continue;
            if (buf.length() > 0) buf.append(" AND ");
            buf.append(element);
        }
        return buf.toString();
    }

    private static final String TEXT = "(";
    private static final String CREATION_DATE = "creationDate:[";
    private static final String CATEGORY = "categoryId:(";
    private static final String DOCTYPE = "docTypeName:(";
    private static final String PUBLISHED = "published:[";
    /** the open ends of a date range */
    private static final String LOWEST = "00000000000000000";
    private static final String HIGHEST = "99999999999999999";

    /** the creation date range as typed, e.g. "2024-03-31" */
    private String creationDateFrom = "";
    private String creationDateUntil = "";

    /**
     * @return the element starting with prefix, null when there is none
     */
    private String findElement(String prefix) {
        for (Iterator it = queryElements.values().iterator(); it.hasNext();) {
            String element = (String) it.next();
            if (element.startsWith(prefix)) return element;
        }
        return null;
    }

    /**
     * Replaces the element starting with prefix by prefix + value + close, or removes it for an
     * empty value.
     */
    private void setElement(String prefix, String value, String close) {
        for (Iterator it = queryElements.values().iterator(); it.hasNext();) {
            if (((String) it.next()).startsWith(prefix)) it.remove();
        }
        value = StringUtils.normalize(value);
        if (value.length() > 0) putElement(prefix + value + close);
    }

    /**
     * Adds the element under the key VKCUserRegSearchQuerySerializer gives it.
     */
    private void putElement(String element) {
        int normal = element.indexOf(":(");
        int range = element.indexOf(":[");
        String key = "";
        if (normal != -1 && (range == -1 || normal < range)) key = element.substring(0, element.indexOf("(") + 1);
        else if (range != -1) key = element.substring(0, element.indexOf("[") + 1);
        queryElements.put(key, element);
    }

    /** @return the inner value of the element starting with prefix, "" when there is none */
    private String elementValue(String prefix) {
        String element = findElement(prefix);
        return element == null ? "" : element.substring(prefix.length(), element.length() - 1);
    }

    /**
     * @return the elements one a line, the text the messenger keeps the query as
     */
    public String getQuery() {
        StringBuffer buf = new StringBuffer();
        for (Iterator it = new TreeSet(queryElements.values()).iterator(); it.hasNext();) {
            buf.append(it.next()).append(it.hasNext() ? "\n" : "");
        }
        return buf.toString();
    }

    /**
     * Takes the elements from a text of getQuery.
     */
    public void setQuery(String query) {
        queryElements = new HashMap();
        String[] lines = StringUtils.normalize(query).split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().length() > 0) putElement(lines[i].trim());
        }
        readCreationDate();
    }

    /**
     * @return true when there is nothing to search for
     */
    public boolean isEmpty() {
        return getSearchQuery().trim().length() == 0;
    }

    public String getSearchForText() {
        return elementValue(TEXT);
    }

    public void setSearchForText(String text) {
        setElement(TEXT, text, ")");
    }

    public String getSearchForCreationDateFrom() {
        return creationDateFrom;
    }

    public void setSearchForCreationDateFrom(String from) {
        creationDateFrom = StringUtils.normalize(from);
        writeCreationDate();
    }

    public String getSearchForCreationDateUntil() {
        return creationDateUntil;
    }

    public void setSearchForCreationDateUntil(String until) {
        creationDateUntil = StringUtils.normalize(until);
        writeCreationDate();
    }

    /**
     * The range takes in the whole until day; a date that does not parse gives no bound.
     */
    private void writeCreationDate() {
        Date from = DateUtils.parseDate(creationDateFrom);
        Date until = DateUtils.parseDate(creationDateUntil);
        String range = "";
        if (from != null || until != null) {
            range = (from == null ? LOWEST : DateTools.dateToString(from, DateTools.Resolution.MILLISECOND)) + " TO "
                    + (until == null ? HIGHEST : DateTools.dateToString(new Date(until.getTime() + 86400000L - 1),
                    DateTools.Resolution.MILLISECOND));
        }
        setElement(CREATION_DATE, range, "]");
    }

    private void readCreationDate() {
        Date from = bound(CREATION_DATE, 0);
        Date until = bound(CREATION_DATE, 1);
        creationDateFrom = DateUtils.formatDate(from);
        creationDateUntil = DateUtils.formatDate(until);
    }

    /**
     * @return bound i (0 from, 1 until) of the range element starting with prefix, null for none
     *         or an open end
     */
    private Date bound(String prefix, int i) {
        String[] bounds = elementValue(prefix).split(" TO ");
        try {
            return DateTools.stringToDate(bounds[i].trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the start of the published date range, null for none
     */
    public Date getFrom() {
        return bound(PUBLISHED, 0);
    }

    public Date getUntil() {
        return bound(PUBLISHED, 1);
    }

    /**
     * @return the id of the category searched in (with the categories below it), "" for all
     */
    public String getSelectedCategoryId() {
        return elementValue(CATEGORY);
    }

    public void setSelectedCategoryId(String categoryId) {
        setElement(CATEGORY, categoryId, ")");
    }

    public Integer getCategoryId() {
        try {
            return Integer.valueOf(getSelectedCategoryId());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @return the document type (extension) searched for, "*" for all
     */
    public String getSelectedResultLimitation() {
        String type = elementValue(DOCTYPE);
        return type.length() == 0 ? "*" : type;
    }

    public void setSelectedResultLimitation(String type) {
        setElement(DOCTYPE, "*".equals(type) ? "" : type, ")");
    }

    public String getLocalizedHTMLString(MessageResources resources, Locale locale, boolean withSubject,
            boolean withCategoryPath) throws DBException {
        return localized(resources, locale, withSubject, withCategoryPath, true);
    }

    public String getLocalizedASCIIString(MessageResources resources, Locale locale, boolean withSubject,
            boolean withCategoryPath) throws DBException {
        return localized(resources, locale, withSubject, withCategoryPath, false);
    }

    /**
     * @return a line "label: value" for each part the query has, e.g. "Search text: contract";
     *         the category by its name, or by its path from the root with withCategoryPath
     */
    private String localized(MessageResources resources, Locale locale, boolean withSubject, boolean withCategoryPath,
            boolean html) throws DBException {
        StringBuffer buf = new StringBuffer();
        if (withSubject) line(buf, resources.getMessage(locale, "vkc.messenger.query.subject"), subjectForNotification, html);
        line(buf, resources.getMessage(locale, "vkc.messenger.query.text"), getSearchForText(), html);
        if (creationDateFrom.length() > 0 || creationDateUntil.length() > 0) {
            line(buf, resources.getMessage(locale, "vkc.messenger.query.creationDate"), creationDateFrom + " - " + creationDateUntil, html);
        }
        if (getCategoryId() != null) {
            VKCCategory category = VKCCategorySerializer.retrieveCategory(getCategoryId());
            String name = category.getName();
            while (withCategoryPath && category.getParentCategoryId() != null) {
                category = VKCCategorySerializer.retrieveCategory(category.getParentCategoryId());
                name = category.getName() + "/" + name;
            }
            line(buf, resources.getMessage(locale, "vkc.messenger.query.category"), name, html);
        }
        line(buf, resources.getMessage(locale, "vkc.messenger.query.doctype"), elementValue(DOCTYPE), html);
        return buf.toString();
    }

    private static void line(StringBuffer buf, String label, String value, boolean html) {
        if (StringUtils.isEmpty(value)) return;
        buf.append(html ? StringEscapeUtils.escapeHtml(label + ": " + value) + "<br>\n" : label + ": " + value + "\n");
    }
}
