/*
 * Runs as a background thread that, once a day at a configured time, collects the documents marked
 * for deletion and groups them by publisher. For each publisher it deletes each document and sends
 * one mail that lists the deleted documents and carries their files as attachments. run drives the
 * loop: getDoc builds the publisher-to-documents map, sendMail consumes it, and getSleepTime
 * computes the wait until the next mailing time. Attachment files gather in the docFiles field,
 * which sendMail fills and empties for each publisher and run empties after a failed round. The
 * inherited fields recepient, language, valueMap and the two template parsers are overwritten for
 * each publisher or document.
 */
package vkc.messenger.mail;

import java.io.File;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import vkc.db.entities.VKCCategory;
import vkc.db.entities.VKCDocument;
import vkc.db.entities.VKCUser;
import vkc.db.serializer.VKCCategorySerializer;
import vkc.db.serializer.VKCDocumentSerializer;
import vkc.db.serializer.VKCUserSerializer;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.server.archive.DataStoreException;
import vkc.util.ServletUtils;
import vkc.util.StringUtils;
import vkc.util.VKCStringUtils;
import vkc.view.WebShare;
import vkc.view.bean.ResourceInfo;

/**
 * Sends emails with information about deleted documents to its
 * authors.
 *
 */
public class DocDeleteNotification extends NotificationMail
{
    /**
     * Time of day for the daily round, in hh:mm:ss form. getSleepTime appends milliseconds and
     * parses the result with Timestamp.valueOf, which throws IllegalArgumentException for any
     * other form.
     */
    private String              mailingTime;
    /**
     * Directory for temporary attachment files. It is copied from the inherited rootPath only
     * after init() succeeds, so it is null before then.
     */
    private String              tmpPath;
    /**
     * Temporary attachment files of the publisher being processed. Each file goes out with that
     * publisher's mail and is then deleted from disk, so the vector is empty between publishers.
     */
    private Vector              docFiles        = new Vector();


    /**
     * Only stores the mailing time; configuration is loaded by init() when the thread starts.
     */
    public DocDeleteNotification( String time )
    {
        mailingTime = time;
    } // DocDeleteNotification


    /**
     * Thread body: each pass checks for documents, mails the publishers, then sleeps until the
     * next mailing time.
     */
    public void run()
    {
        //
        // Initialization.
        //
        HashMap     hm = null;

        try
        {
            // init() must succeed before anything else; if it fails, the thread ends without ever
            // looking at documents.
            if (!init())
            {
                VKCLogManager.errorLog( this, "1", "Init DocDeleteNotification failed...");
                return;
            }

            tmpPath = rootPath;

            while (true)
            {
                try {
                    // While notifications are disabled, no document is deleted and the flag is
                    // polled every five seconds.
                    if (!isEnabled())
                    {
                        try {
                            sleep( 5000 );
                            continue;
                        }
                        catch(InterruptedException iex)
                        {
                            // interrupted: stop the thread
                            break;
                        }
                    }

                     if (debug) VKCLogManager.infoLog( this, "DocDeleteNotification checking documents for delete...");
                    // getDoc returns null both when nothing is marked and when the read fails, and
                    // either way the round sends nothing. The count returned by sendMail is not
                    // used here.
                    hm = getDoc();
                    if(hm != null) {
                        sendMail(hm);
                    }
                    try {
                        // Apart from a failed init(), an interrupt during a wait is the only exit
                        // from the loop.
                        sleep( getSleepTime(mailingTime) );
                    } catch(InterruptedException iex)
                    {
                        // interrupted: stop the thread
                        break;
                    }
                } catch( Exception ex ) {
                    // Any other exception ends only this round; the loop carries on with the next
                    // check. The attachments made so far are not sent and are deleted.
                    VKCLogManager.errorLog( this, "1", "DocDeleteNotification thread caught exception -> continue execution", ex );
                    while ( !docFiles.isEmpty() )
                        ((File)docFiles.remove(0)).delete();
                }
            } // while
        }
        catch( Exception ex )
        {
            // Reached only when something outside the inner handler throws, such as init(), since
            // the inner catch handles every exception raised inside the loop; the thread then
            // ends.
            VKCLogManager.errorLog( this, "1", "run failed: "+ex.getMessage(), ex );
        }
    } // run

    /**
     * Returns the milliseconds until the next occurrence of mailingTime in the default time zone.
     * Today's date is cut from Timestamp.toString, whose first ten characters are yyyy-mm-dd, and
     * joined with the time. Example: at 03:00 with mailingTime 02:30:00 the difference is -30
     * minutes, which is below 1000, so one day (86400000 ms) is added and the wait is 23.5 hours;
     * at 02:00 the wait is 30 minutes.
     */
    private long getSleepTime(String mailingTime) {
        mailingTime = mailingTime + ".000";

        String currentDate = (new Timestamp(System.currentTimeMillis())).toString();
        currentDate = currentDate.substring(0, 10);
        Timestamp time = Timestamp.valueOf(currentDate + " " + mailingTime);
        long st =  time.getTime() - System.currentTimeMillis();
        // A target less than one second ahead counts as passed too, so the wait becomes that
        // target plus one day.
        if (st < 1000)
            return time.getTime() + 86400000 - System.currentTimeMillis();
        return st;
    }


    /** Gets the documents marked for deletion,
     *  grouped by their publisher.
     */
    private HashMap getDoc()
    {
        // Stays null unless the read succeeded and found documents.
        HashMap     map         =   null;
        Collection  c;
        Iterator    it;
        Vector      v;

        try
        {
            // Which documents are due for deletion is decided by mailManager; within each
            // publisher's vector the order of this collection is kept.
            c = mailManager.getDocumentsForDelete();
            if((c == null) || (c.isEmpty()))
                return map;
            it = c.iterator();
            map = new HashMap();
            while(it.hasNext())
            {
                VKCDocument doc = (VKCDocument)it.next();
                // The key is the publisher id, and sendMail mails the user with that id. Each
                // publisher therefore gets one mail covering all of their documents.
                Integer publisherId   = doc.getPublisherId();
                if(map.containsKey(publisherId))
                {
                    //If the document publisherId is already
                    //in the hashmap add it to the corresponding
                    //vector,else create new entry in hashmap.
                    v = (Vector)map.get(publisherId);
                    v.add( doc );
                }
                else
                {
                    v = new Vector();
                    v.add( doc );
                    map.put( publisherId, v );
                }
            } // while

            return map;
        }
        catch(DBException dbex)
        {
            // The failure is logged; map is still null at this point, so the round is skipped.
            VKCLogManager.errorLog( this, "", "Reading the documents for delete failed.", dbex );
            return map;
        }
    } // getDoc


    /**
     * Sends a mail to publisher.
     *
     */
    private int sendMail(HashMap publisherDocs)
    {
        // Counts mails whose send call returned without an exception.
        int             sendedMailCount     = 0;
        VKCUser         publisher           = null;
        File            file                = null;
        VKCUser         user                = null;
        String          docTitle            = "";
        String          asciiText           = "";
        String          docDescription      = null;
        String          docKeywords         = null;
        String          docName             = null;
        String          categoryName        = null;
        String          categoryURL         = null;
        Vector          docInfos            = null;
        Set             keys                = null;
        Iterator        mapit               = null;
        Iterator        it                  = null;

        HashMap map = publisherDocs;
        keys = map.keySet();
        mapit = keys.iterator();
        // One pass per publisher: build one entry per document, render the templates once, send
        // one mail with all attachments, then clear the per-publisher state.
        while(mapit.hasNext())
        {
            Integer       userID = (Integer)mapit.next();
            try
            {
                user = VKCUserSerializer.retrieveUser(userID);
            }
            catch(DBException dbex)
            {
                // A publisher that cannot be read is skipped before any of their documents is
                // touched, so none of them is deleted in this round.
                continue;
            }

            // recepient and language are inherited fields, overwritten per publisher; recepient is
            // the mail target and language feeds the subject and the template context.
            recepient   = VKCStringUtils.decodeXmlEntities( user.getEmail() );
            language    = user.getLanguage();
            String mailSubject  = WebShare.resources.getMessage(language.getLocale(), "vkc.messenger.docsDeletedSubject");

            // docInfos is created once and reused. It is emptied before each publisher and again
            // after the send.
            if( docInfos == null )
                docInfos = new Vector();
            else
                docInfos.removeAllElements();
            Vector v = (Vector)map.get(userID);
            it = v.iterator();
            while(it.hasNext())
            {
                VKCDocument doc = (VKCDocument)it.next();
                Integer docId = doc.getDocumentId();
                Integer catId = doc.getCategoryId();

                docTitle    = doc.getTitle();
                if(docTitle != null && docTitle.length()>0)
                    mailSubject = mailSubject + " <"+VKCStringUtils.decodeXmlEntities( docTitle )+">";
                docDescription = doc.getDescription();
                docKeywords = doc.getKeywordsAsString();

                docName = doc.getName();


                // The category name is read before the document is deleted.
                try
                {
                    // Documents without a category are skipped.
                    if (catId != null)
                    {
                        // A document without a category skips to the next one, so categoryURL and
                        // categoryName are always set here before a document reaches valueMap.
                        categoryURL = vkc_rootURL + catURL + catId.intValue();
                        // Get the name of the category (hierarchy).
                        VKCCategory  cat = VKCCategorySerializer.retrieveCategory( catId );
                        categoryName = cat.getName();
                        Integer parent = cat.getParentCategoryId();
                        // Walks up to the root, prefixing each parent's name. Example: Reports
                        // whose parent is Finance, which has no parent, yields Finance/Reports.
                        while (parent != null)
                        {
                            cat = VKCCategorySerializer.retrieveCategory(parent);
                            categoryName = cat.getName() + "/" + categoryName;
                            parent = cat.getParentCategoryId();
                        }
                    }
                    else
                        continue;
                }
                catch(DBException dbex)
                {
                    // A failed category lookup skips the document, so it is neither deleted nor
                    // attached in this round.
                    if (debug) VKCLogManager.infoLog(this, dbex+"");
                    continue;
                }

                file = null;
                try
                {
                    if (debug) VKCLogManager.infoLog(this, "Create attachment: " + docId);
                    mailUtils.setUser(user);
                    // The content is copied from the document's stream into a file under tmpPath
                    // while the document still exists; a null result adds nothing to docFiles.
                    file = mailUtils.createAttachmentFile(doc.getInputStream(), docName, tmpPath);
                    if(file != null)
                        docFiles.add(file);

                    //add file to vector of document files
                    //this files will be sent with the email
                    //and deleted after that
                }
                catch(DataStoreException ex)
                {
                    // Without an attachment, the document is still deleted and still listed in the
                    // mail.
                    if (debug) VKCLogManager.infoLog(this, "Create attachment failed: "+ex);
                }


                try
                {
                    if (debug) VKCLogManager.infoLog( this, "Deleting document: " + docId );
                    // Deletion happens before the mail is built, so the document is gone even if
                    // the mail later fails.
                    VKCDocumentSerializer.deleteDocument( null, docId, true, null );
                }
                catch(DBException dbex)
                {
                    // A document that is not deleted is left out of the mail, without its
                    // attachment; the next round tries it again.
                    VKCLogManager.errorLog( this, "", "Cannot delete document:"+ docId+".", dbex );
                    if (file != null && docFiles.remove(file))
                        file.delete();
                    continue;
                }

                // The published value goes into the mail in its toString form.
                String dateString = doc.getPublished().toString();

                String authorName;
                String publisherEmail;

                try
                {
                    //get publisher
                    publisher   = VKCUserSerializer.retrieveUser( doc.getPublisherId() );

                    authorName  = doc.getAuthorName();
                    if (publisher.getShowEmail())
                        publisherEmail = publisher.getEmail();
                    else
                        publisherEmail = null;
                }
                catch ( DBException dbex )
                {
                    VKCLogManager.errorLog( this, "", "VKCDocPublishMail.sendMail():", dbex );
                    // By now the document is deleted and its attachment queued; a failure here
                    // only leaves its entry out of docInfos.
                    continue;
                }

                // Create Velocity Template Engines
                createTemplateParser();
                // parser could not be initialized
                if( plainTemplateParser == null && htmlTemplateParser == null )
                    continue;

                // valueMap is an inherited field, replaced by a fresh map for each document so
                // that each docInfos entry is its own map.
                valueMap = new HashMap();
                valueMap.put( "docname",VKCStringUtils.filterUnicodeChars(docName) );
                valueMap.put( "doctitle", VKCStringUtils.filterUnicodeChars(docTitle) );
                valueMap.put( "date", dateString );
                valueMap.put( "authorname", VKCStringUtils.filterUnicodeChars(authorName) );
                valueMap.put( "publishername", VKCStringUtils.filterUnicodeChars(publisher.getLastnameLabel()));
                valueMap.put( "categoryurl", categoryURL );
               valueMap.put( "categoryname", VKCStringUtils.filterUnicodeChars(categoryName));

                // Missing keywords and description become empty strings, while email is put only
                // when shown, so templates see no email key for hidden addresses.
                if ( !StringUtils.isEmpty(docKeywords) )
                    valueMap.put( "dockeywords", VKCStringUtils.filterUnicodeChars(docKeywords));
                else
                    valueMap.put("dockeywords","");

                if ( !StringUtils.isEmpty(docDescription) )
                    valueMap.put( "docdescription", VKCStringUtils.filterUnicodeChars(docDescription));
                 else
                    valueMap.put("docdescription","");

                if ( publisherEmail != null )
                    valueMap.put( "email", publisherEmail );
                docInfos.add( valueMap );
            }
            // No document to tell of: no mail, and the attachments made are deleted.
            if ( docInfos.isEmpty() )
            {
                while ( !docFiles.isEmpty() )
                    ((File)docFiles.remove(0)).delete();
                continue;
            }
            // The context holds the values common to the whole mail; per-document values are
            // reached through docInfos.
            HashMap context = new HashMap();
            context.put( "language", language.getShortName() );
            context.put( "adminEmail", senderAddr );
            context.put( "docInfos", docInfos );
            context.put("fullname", VKCStringUtils.filterUnicodeChars(user.getFirstname()+" "+user.getLastname()));
            context.put( "resources", new ResourceInfo( WebShare.resources, language.getLocale() ) );
            context.put( "vkcstringutils", new VKCStringUtils() );
            context.put( "template", user.getTemplate().getName() );

            // get ascii content
            if ( plainTemplateParser != null )
            {
                // The parsers rendered here are the ones created for the last document handled in
                // the loop, and both use the same context.
                plainTemplateParser.setContextData( context );
                String asciiPath = "templates/${template.name}/velocitytemplates/mail/doc_delete_notification.plain";
                asciiText = plainTemplateParser.createString( ServletUtils.replacePathVars( asciiPath, user ) );
            }

            // do the same thing for html parser
            String htmlText = null;
            if ( htmlTemplateParser != null )
            {
                htmlTemplateParser.setContextData( context );
                String htmlPath = "templates/${template.name}/velocitytemplates/mail/doc_delete_notification.html";
                htmlText = htmlTemplateParser.createString( ServletUtils.replacePathVars( htmlPath, user ) );
            }


            try
            {
                if (debug) VKCLogManager.infoLog( this, "sending SMTPMail " + sendedMailCount+"..." );
                mailUtils.setUser(user);

                // Users with HTML notification get the text and HTML parts through the logo
                // variant; others get the text part only. Both calls pass docFiles as the
                // attachments.
                if (user.isEnableHtmlNotification())
                {
                    mailUtils.sendSMTPMailWithVKCLogo( senderAddr,
                                            recepient,
                                            mailSubject,
                                            asciiText,
                                            htmlText,
                                            docFiles,
                                            null,
                                            smtpServer,
                                            smtpUsername,
                                            smtpPassword);
                }
                else
                {
                    mailUtils.sendSMTPMail( senderAddr,
                                            recepient,
                                            mailSubject,
                                            asciiText,
                                            null,
                                            docFiles,
                                            null,
                                            smtpServer,
                                            smtpUsername,
                                            smtpPassword);
                }

                // Reached only if the send returned normally; a failed send is logged at info
                // level and cleanup still runs.
                sendedMailCount = sendedMailCount + 1;
            }
            catch(Exception iex)
            {
                VKCLogManager.infoLog( this, iex+"" );
            }
            asciiText = null;
            plainTemplateParser = null;
            // Resetting the parsers means the both-null check in the next publisher's loop
            // reflects only parsers created for that publisher.
            htmlTemplateParser = null;
            docInfos.removeAllElements();

            //delete the temporary attachment files of this publisher -
            //they are not needed anymore
            while ( !docFiles.isEmpty() )
            {
                // Attachment files are deleted whether or not the mail went out; a failed delete
                // is logged only in debug mode.
                if (!((File)docFiles.remove(0)).delete())
                {
                    if (debug) VKCLogManager.infoLog(this, "Delete temp file of attachment failed.");
                }
            }
        }

        return sendedMailCount;
    }


} // DocDeleteNotification
