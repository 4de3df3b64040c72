package vkc.converter;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Converts HTML pages; the title and the headings weigh more. The HTML form is the page itself.
 */
public class HtmlDocConverter extends AbstractDocConverter {

    public void convert(URL docFile, Collection conversions) {
        begin();
        try {
            URLConnection conn = docFile.openConnection();
            byte[] page = read(conn.getInputStream());
            addHtml(decode(page, conn.getContentType()));
            setHtml(page, new File[0]);
        } catch (Exception e) {
            failed(docFile, e);
        }
    }
}
