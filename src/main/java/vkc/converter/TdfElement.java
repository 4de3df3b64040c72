package vkc.converter;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * One run of text in the TDF (text distribution format): the text, its weight (headings and
 * titles weigh more than body text), whether it starts a new line, and whether that new line
 * also starts a new paragraph.
 * <p>
 * A TDF stream is a version header line, then the runs as DocConverter.main prints them: before
 * a run that starts a new line a line break, and if it starts a paragraph also a line
 * <code>&lt;P&gt;</code>; then <code>&lt;S:weight:text&gt;</code>. In the text &amp; and &gt; are
 * written as <code>&amp;amp;</code> and <code>&amp;gt;</code>. Search reads the header's first six
 * bytes: "&lt;V:1.0" stands for the platform charset, the header written here for UTF-8.
 */
public class TdfElement implements Serializable {

    public String text;
    public int weight;
    public boolean newLine;
    public boolean separated;

    public TdfElement(String text, int weight, boolean newLine, boolean separated) {
        this.text = text;
        this.weight = weight;
        this.newLine = newLine;
        this.separated = separated;
    }

    /**
     * Header line of the streams toTdf writes; they are to be stored UTF-8 encoded.
     */
    public static final String TDF_HEADER = "<V:1.1>";

    /**
     * The TDF stream text of the elements, header line included.
     */
    public static String toTdf(Collection elements) {
        StringBuffer tdf = new StringBuffer(TDF_HEADER).append('\n');
        Iterator it = elements.iterator();
        while (it.hasNext()) {
            TdfElement element = (TdfElement) it.next();
            if (element.newLine) {
                tdf.append('\n');
                if (element.separated) {
                    tdf.append("<P>\n");
                }
            }
            String text = (element.text == null) ? "" : element.text;
            tdf.append("<S:").append(element.weight).append(':')
                .append(text.replace("&", "&amp;").replace(">", "&gt;")).append('>');
        }
        return tdf.toString();
    }

    /**
     * Reads the runs of a TDF stream back into TdfElements. A header line is skipped when the
     * stream starts with one; Search hands over its streams with the header already read.
     * A run that is not closed ends the reading.
     */
    public static Collection parse(Reader in) throws IOException {
        StringBuffer buffer = new StringBuffer();
        char[] chars = new char[8192];
        for (int n = in.read(chars); n >= 0; n = in.read(chars)) {
            buffer.append(chars, 0, n);
        }
        String tdf = buffer.toString();
        ArrayList elements = new ArrayList();
        boolean newLine = false;
        boolean separated = false;
        int pos = tdf.startsWith("<V:") ? tdf.indexOf('\n') + 1 : 0;
        while (pos < tdf.length()) {
            if (tdf.startsWith("<S:", pos)) {
                int colon = tdf.indexOf(':', pos + 3);
                int end = tdf.indexOf('>', pos + 3);
                if (colon < 0 || end < colon) {
                    break;
                }
                String text = tdf.substring(colon + 1, end).replace("&gt;", ">").replace("&amp;", "&");
                elements.add(new TdfElement(text, Integer.parseInt(tdf.substring(pos + 3, colon).trim()), newLine, separated));
                newLine = false;
                separated = false;
                pos = end + 1;
            } else if (tdf.startsWith("<P>", pos)) {
                separated = true;
                pos += 3;
            } else {
                if (tdf.charAt(pos) == '\n') {
                    newLine = true;
                }
                pos++;
            }
        }
        return elements;
    }
}
