/*
 * Reads the mail with javax.mail, walks its MIME tree for one plain and one HTML body, and passes
 * subject, sender, the To receivers and both bodies to addMail. findBodies fills the fields text
 * and page, and convert reads them right after the walk.
 */
package vkc.converter;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import vkc.util.FileUtils;

/**
 * Converts mails in RFC 822 form (.eml) with javax.mail: the subject as title, sender and
 * receivers, the first plain text body, else the first HTML body; an HTML body is the HTML form.
 * Attachments are left out.
 */
public class EmlDocConverter extends AbstractDocConverter {

    private String text;
    private String page;

    public void convert(URL docFile, Collection conversions) {
        begin();
        // findBodies only fills a field that is still null, so without this reset the body of the
        // previous mail would be kept.
        text = null;
        page = null;
        InputStream in = null;
        try {
            in = docFile.openStream();
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), in);
            findBodies(message);
            addMail(message.getSubject(), InternetAddress.toString(message.getFrom()),
                InternetAddress.toString(message.getRecipients(Message.RecipientType.TO)), text, page);
        } catch (Exception e) {
            failed(docFile, e);
        } finally {
            FileUtils.closeInputStream(in);
        }
    }

    private void findBodies(Part part) throws Exception {
        // Multiparts are walked depth-first in part order, so the earliest plain and earliest HTML
        // body win. A part without a disposition counts as a body.
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                findBodies(multipart.getBodyPart(i));
            }
        } else if (!Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            if (text == null && part.isMimeType("text/plain")) {
                text = (String) part.getContent();
            } else if (page == null && part.isMimeType("text/html")) {
                page = (String) part.getContent();
            }
        }
    }
}
