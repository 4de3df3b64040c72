/*
 * Builds MIME mails and sends them over SMTP, and copies streams into temporary files to be
 * attached. Both public send methods build the mail body, either plain text or a plain text and
 * HTML pair, and pass it to the private send. That method gets the host and port from the server
 * string and turns on login when a user name is given. It puts the body first and the attachment
 * files after it in one multipart, and sends the mail over a connection that it always closes.
 */
package vkc.misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import vkc.db.entities.VKCUser;

/**
 * Sends mails over SMTP. The server is given as "host" or "host:port"; a user name, when given,
 * logs in.
 */
public class MailUtils {

    private VKCUser user;

    public MailUtils(VKCUser user) {
        this.user = user;
    }

    public void setUser(VKCUser user) {
        this.user = user;
    }

    /**
     * Copies the stream into a file of that name below tmpPath for sending as an attachment, and
     * closes the stream; a name already there gets a number in front.
     *
     * @return the file, null without a stream or when it cannot be written
     */
    public File createAttachmentFile(InputStream in, String name, String tmpPath) {
        if (in == null) {
            return null;
        }
        // The attachments folder is created on demand, and mkdirs does nothing harmful when it
        // already exists.
        File dir = new File(tmpPath, "attachments");
        dir.mkdirs();
        File file = new File(dir, name);
        // Free names are tried in turn: if "a.pdf" is taken, "1_a.pdf" is tried, then "2_a.pdf",
        // and so on until one is free.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, i + "_" + name);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                // read returns -1 only at end of stream, which ends the loop; a count of 0 just
                // writes nothing.
                for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                    out.write(buf, 0, n);
                }
            } finally {
                // Closing here releases the file handle before the catch block tries to delete the
                // file.
                out.close();
            }
            return file;
        } catch (IOException e) {
            VKCLogManager.errorLog(this, "", "Can't write attachment " + file, e);
            // Removes the partly written file so that a failed copy leaves no truncated attachment
            // behind.
            file.delete();
            return null;
        } finally {
            try {
                // The input stream is closed on every path, including failure; an error while
                // closing is ignored.
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sends asciiText as a plain text mail, with the attachments (File) when given.
     */
    public void sendSMTPMail(String from, String to, String subject, String asciiText, String htmlText,
            Collection attachments, String[] attachmentNames, String smtpServer, String smtpUsername, String smtpPassword)
            throws Exception {
        MimeBodyPart text = new MimeBodyPart();
        // Sets the part as text/plain with a UTF-8 charset.
        text.setText(asciiText, "UTF-8");
        send(from, to, subject, text, attachments, attachmentNames, smtpServer, smtpUsername, smtpPassword);
    }

    /**
     * Sends the text both as plain text and as HTML, the mail program showing the HTML.
     */
    public void sendSMTPMailWithVKCLogo(String from, String to, String subject, String asciiText, String htmlText,
            Collection attachments, String[] attachmentNames, String smtpServer, String smtpUsername, String smtpPassword)
            throws Exception {
        // In an alternative multipart a mail program shows the last part it can display, so the
        // HTML part has to come after the plain text part.
        MimeMultipart alternative = new MimeMultipart("alternative");
        MimeBodyPart part = new MimeBodyPart();
        part.setText(asciiText, "UTF-8");
        alternative.addBodyPart(part);
        part = new MimeBodyPart();
        part.setContent(htmlText, "text/html; charset=UTF-8");
        alternative.addBodyPart(part);
        // Wraps the alternative pair in a single part so that send can use it as the first part
        // beside the attachments.
        MimeBodyPart body = new MimeBodyPart();
        body.setContent(alternative);
        send(from, to, subject, body, attachments, attachmentNames, smtpServer, smtpUsername, smtpPassword);
    }

    private void send(String from, String to, String subject, MimeBodyPart body, Collection attachments,
            String[] attachmentNames, String smtpServer, String smtpUsername, String smtpPassword) throws Exception {
        Properties props = new Properties();
        // "smtp:587" gives host "smtp" and port "587"; a server string without a colon gives port
        // 25.
        int colon = smtpServer.indexOf(':');
        props.put("mail.smtp.host", colon < 0 ? smtpServer : smtpServer.substring(0, colon));
        props.put("mail.smtp.port", colon < 0 ? "25" : smtpServer.substring(colon + 1));
        // A null or empty user name means the mail is sent without login.
        boolean auth = smtpUsername != null && smtpUsername.length() > 0;
        props.put("mail.smtp.auth", String.valueOf(auth));
        Session session = Session.getInstance(props);
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        // parse accepts a comma-separated list, so one string can name several recipients.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject, "UTF-8");
        message.setSentDate(new Date());
        // A plain MimeMultipart is "mixed": the body comes first and each attachment follows it.
        Multipart content = new MimeMultipart();
        content.addBodyPart(body);
        // The collection may hold only File objects; attachmentNames is matched by position to the
        // collection's iteration order.
        File[] files = attachments == null ? new File[0] : (File[]) attachments.toArray(new File[0]);
        for (int i = 0; i < files.length; i++) {
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.attachFile(files[i]);
            // Replaces the file name taken from the file itself, so a stored "1_a.pdf" can be sent
            // as "a.pdf".
            if (attachmentNames != null) attachment.setFileName(attachmentNames[i]);
            content.addBodyPart(attachment);
        }
        message.setContent(content);
        // Transport.sendMessage does not call saveChanges itself, so the headers have to be
        // brought up to date here.
        message.saveChanges();
        Transport transport = session.getTransport("smtp");
        try {
            // connect uses the host and port already set in the session properties.
            if (auth) transport.connect(smtpUsername, smtpPassword);
            else transport.connect();
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            // Closes the connection whether sending succeeded or threw.
            transport.close();
        }
    }
}
