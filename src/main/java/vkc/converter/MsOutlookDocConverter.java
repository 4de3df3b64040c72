package vkc.converter;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;

import org.apache.poi.hsmf.MAPIMessage;

import vkc.util.FileUtils;

/**
 * Converts Outlook messages (.msg) with POI: the subject as title, sender and receivers, the
 * body; an HTML body is the HTML form.
 */
public class MsOutlookDocConverter extends AbstractDocConverter {

    public void convert(URL docFile, Collection conversions) {
        begin();
        InputStream in = null;
        try {
            in = docFile.openStream();
            MAPIMessage message = new MAPIMessage(in);
            message.setReturnNullOnMissingChunk(true);
            addMail(message.getSubject(), message.getDisplayFrom(), message.getDisplayTo(),
                message.getTextBody(), message.getHtmlBody());
        } catch (Exception e) {
            failed(docFile, e);
        } finally {
            FileUtils.closeInputStream(in);
        }
    }
}
