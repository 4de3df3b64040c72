/*
 * Runs as a background thread that, once a day at a configured time, finds documents whose expiry
 * time has passed, marks each one expired and mails each publisher one notice listing their
 * expired documents. run loops over getDoc, sendMail and a sleep computed by getSleepTime. getDoc
 * calls getExpiredDocuments, which runs the query and marks each hit through setDocExpired before
 * any mail is built; documents whose marking failed are dropped from the round. Mails carry no
 * attachments, and the inherited fields recepient, language, valueMap and the template parsers are
 * overwritten for each publisher or document.
 */
package vkc.messenger.mail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import vkc.db.entities.VKCCategory;
import vkc.db.entities.VKCDocument;
import vkc.db.entities.VKCUser;
import vkc.db.helper.DBHelper;
import vkc.db.serializer.VKCCategorySerializer;
import vkc.db.serializer.VKCDocumentSerializer;
import vkc.db.serializer.VKCKeywordSerializer;
import vkc.db.serializer.VKCUserSerializer;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.search.Search;
import vkc.util.ServletUtils;
import vkc.util.StringUtils;
import vkc.util.VKCStringUtils;
import vkc.view.WebShare;
import vkc.view.bean.ResourceInfo;

/**
 * Sends emails with information about expired Documents to their
 * authors. After document is expired its status is changed to
 * EXPIRED and information is removed from search index.
 *
 */
public class DocExpiredNotification extends NotificationMail
{
    /**
     * Time of day for the daily round, in hh:mm:ss form. getSleepTime parses it with
     * Timestamp.valueOf after appending milliseconds, and any other form makes that call throw.
     */
    private String              mailingTime;


    /**
     * Only stores the mailing time; configuration is loaded by init() when the thread starts.
     */
    public DocExpiredNotification( String time )
    {
        mailingTime = time;
    } // DocExpiredNotification


    /**
     * Thread body: each pass marks and collects expired documents, mails their publishers, then
     * sleeps until the next mailing time.
     */
    public void run()
    {
        //
        // Initialization.
        //
        HashMap     hm = null;

        try
        {
            // init() must succeed first; if it fails, the thread ends without checking any
            // document.
            if ( !init() )
            {
                VKCLogManager.errorLog( this, "1", "Init DocExpiredNotification failed...");
                return;
            }

            while (true) {
                try{
                    if (!isEnabled())
                    {
                        try
                        {
                            // While mailing is disabled, this polls every five seconds.
                            sleep( 5000 );
                            continue;
                        }
                        catch(InterruptedException iex)
                        {
                            // interrupted: stop the thread
                            break;
                        }
                    }

                    if (debug) VKCLogManager.infoLog( this, "DocExpiredNotification checking expired documents...");
                    // getDoc already changes the database, because documents are flagged EXPIRED
                    // before sendMail runs. A round whose mails fail therefore does not pick those
                    // documents up again.
                    hm = getDoc();
                    if(hm != null) {
                        sendMail(hm);
                    }
                    try
                    {
                        // Apart from a failed init(), an interrupt during a wait is the only exit
                        // from the loop.
                        sleep( getSleepTime(mailingTime) );
                    }
                    catch(InterruptedException iex)
                    {
                        // interrupted: stop the thread
                        break;
                    }
                }catch(Exception ex) {
                    // An exception ends only this round and the loop continues; documents flagged
                    // before the exception stay flagged.
                    VKCLogManager.errorLog( this, "1", "DocExpiredNotification thread caught exception -> continue execution", ex);
                }
            } // while
        }
        catch( Exception ex )
        {
            // Reached only when something outside the inner handler throws, such as init(); the
            // thread then ends.
            VKCLogManager.errorLog( this, "1", "run failed: "+ex.getMessage(), ex );
        }
    } // run

    /** Gets the expired documents,
     *  grouped by their publisher.
     */
    private HashMap getDoc()
    {
        // Stays null unless documents were found, so callers get null for none and for a failed
        // query alike.
        HashMap     map         =   null;
        Collection  c;
        Iterator    it;
        Vector      v;

        try
        {
            // This call also flags each returned document EXPIRED, and the query excludes that
            // flag, so a document is returned by at most one successful round.
            c = getExpiredDocuments();
            if((c == null) || (c.isEmpty()))
                return map;
            it = c.iterator();
            map = new HashMap();
            while(it.hasNext())
            {
                VKCDocument doc = (VKCDocument)it.next();
                // Keyed by publisher id, so sendMail sends each publisher one mail for all of
                // their expired documents.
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
            // Nothing is logged here; a failed query leaves map null and the round sends nothing.
            return map;
        }
    } // getDoc


    /**
     * Returns a collection of VKC documents whose expiry date has
     * passed and marks each of them as expired.
     * Documents with a flag <b>DELETED</b> or <b>EXPIRED</b> are
     * excluded. Also if the document has no expiry date set
     * it is excluded (NULL expiry).
     *
     *
     * @return Collection of expired VKCDocument objects.
     *
     * @throws DBException if something went wrong with database
     */
    private static final Collection getExpiredDocuments() throws DBException
    {
        // Selects documents with an expiry set and earlier than now, whose flag is neither EXPIRED
        // nor DELETED. The flag constants are joined into the SQL text, and the current time is
        // bound as the only parameter.
        String query = "SELECT documentId FROM Documents WHERE " +
                        "expires is not null AND "+
                        "flag <> "+VKCDocument.FLAG_EXPIRED+" AND "+
                        "flag <> "+VKCDocument.FLAG_DELETED+" AND " +
                        "expires < ?";

        Object[] params = new Object[1];
        // The current time comes from the server clock as a java.sql.Timestamp. Because the test
        // is strict, a document expiring at exactly this instant is not selected.
        params[0] = (new Timestamp( System.currentTimeMillis() ));

        Collection c = VKCDocumentSerializer.getDocumentsByQuery( query, params );

        // A null result is returned unchanged, and getDoc treats it like an empty collection.
        if (c != null)
        {
            Iterator it = c.iterator();
            while(it.hasNext())
            {
                VKCDocument doc = (VKCDocument)it.next();
                // Each document is marked in its own transaction. One that fails keeps its flag and
                // is left out of this round's mail; a later run finds it again.
                try
                {
                    setDocExpired(doc.getDocumentId());
                }
                catch (DBException e)
                {
                    // Removal goes through the iterator, which keeps the loop valid and needs a
                    // collection whose iterator supports remove.
                    it.remove();
                }
            }
        }
        return c;
    } // getExpiredDocuments


    /**
     * 1) Sets status for document in database
     *    to EXPIRED
     * 2) removes document from search index
     * 3) updates the classifier and keywords of its category.
     *
     * @param id  id of document.
     *
     */
    private static final void setDocExpired( Integer id ) throws DBException
    {
        // All steps share one connection that is committed only after the last step, so an
        // exception in any of them rolls back the flag change.
        Connection      conn = null;
        PreparedStatement  pStmt1 = null;
        PreparedStatement  pStmt2 = null;
        ResultSet          rs    = null;

        try
        {
            conn  = WebShare.database.getConnection();
            // The flag value is part of the SQL text; only the document id is bound.
            pStmt1 = conn.prepareStatement( "UPDATE Documents SET flag = "+VKCDocument.FLAG_EXPIRED+ " WHERE documentId = ?" );
            pStmt1.setInt( 1, id.intValue() );
            pStmt1.execute();

            // The index removal runs before the commit, so an exception from it also leads to the
            // rollback of the flag update.
            Search.removeDocument( id, true );

            pStmt2 = conn.prepareStatement( "SELECT categoryId FROM " + "categoryDocuments WHERE " + "documentId = ?");
            pStmt2.setInt( 1, id.intValue() );
            rs = pStmt2.executeQuery();
            // Only the first categoryDocuments row is used, and a document with no row skips the
            // category update.
            if( rs.next())
            {
                // The category is read on the same connection. Its keywords are saved on that
                // connection after the classifier update and before the commit.
                VKCCategory category = VKCCategorySerializer.retrieveCategory(new Integer(rs.getInt("categoryId")), conn);
                WebShare.classifier.updateCategory(category);
                VKCKeywordSerializer.saveKeywords(conn,category.getKeywords(),"CategoryKeywords", "categoryId", category.getCategoryId());
            }

            // commit changes to database
            conn.commit();
        }
        catch (Exception e)
        {
            // clean up on error
            DBHelper.rollBack( conn );
            // Any exception, checked or not, is wrapped in DBException after the rollback;
            // getExpiredDocuments then drops the document from its result.
            throw new DBException( e );
        }
        finally
        {
            // Each resource is passed to DBHelper.close, with the connection last; rs and pStmt2
            // are still null when the update itself failed.
            DBHelper.close( rs );
            DBHelper.close( pStmt1 );
            DBHelper.close( pStmt2 );
            DBHelper.close( conn );
        }
    } // setDocExpired



     /**
      * Returns the milliseconds until the next occurrence of mailingTime, using today's date cut
      * from Timestamp.toString. Example: with mailingTime 23:00:00, at 22:00 the wait is one hour;
      * at 23:00:00.500 the difference is -500, below 1000, so one day is added and the wait is 24
      * hours minus half a second.
      */
     private long getSleepTime(String mailingTime) {
        mailingTime = mailingTime + ".000";

        String currentDate = (new Timestamp(System.currentTimeMillis())).toString();
        currentDate = currentDate.substring(0, 10);
        Timestamp time = Timestamp.valueOf(currentDate + " " + mailingTime);
        long st =  time.getTime() - System.currentTimeMillis();
        if (st < 1000)
            return time.getTime() + 86400000 - System.currentTimeMillis();
        return st;
    }

    /**
     * Sends a mail to publisher.
     *
     */
    private int sendMail(HashMap authorDocs)
    {
        // Counts mails whose send call returned without an exception; run ignores the value.
        int             sendedMailCount     = 0;
        VKCUser         publisher           = null;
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

        HashMap map = authorDocs;
        keys = map.keySet();
        mapit = keys.iterator();
        // One pass per publisher: build one entry per document, render the templates once, then
        // send a single mail.
        while(mapit.hasNext())
        {
            Integer       userID = (Integer)mapit.next();
            try
            {
                user = VKCUserSerializer.retrieveUser(userID);
            }
            catch(DBException dbex)
            {
                // A publisher who cannot be read gets no mail. Their documents are already flagged
                // expired, and the query excludes them from later rounds.
                continue;
            }

            // recepient and language are inherited fields, overwritten per publisher; they set the
            // mail target, the subject locale and the template context.
            recepient   = VKCStringUtils.decodeXmlEntities( user.getEmail() );
            language    = user.getLanguage();
            String mailSubject  = WebShare.resources.getMessage(language.getLocale(), "vkc.messenger.docsExpiredSubject");

            // docInfos is created once, then emptied before each publisher and again after
            // sending.
            if( docInfos == null )
                docInfos = new Vector();
            else
                docInfos.removeAllElements();
            Vector v = (Vector)map.get(userID);
            it = v.iterator();
            while(it.hasNext())
            {
                VKCDocument doc = (VKCDocument)it.next();
                Integer catId = doc.getCategoryId();

                docTitle    = doc.getTitle();
                // Each titled document appends its title, so titles A and B give the localized
                // subject followed by " <A> <B>".
                if(docTitle != null && docTitle.length()>0)
                    mailSubject = mailSubject + " <"+VKCStringUtils.decodeXmlEntities( docTitle )+">";
                docDescription = doc.getDescription();
                docKeywords = doc.getKeywordsAsString();

                docName = doc.getName();


                try
                {
                    // Documents without a category are skipped.
                    if (catId != null)
                    {
                        // A document without a category, or whose category cannot be read, is left
                        // out of the mail but stays expired.
                        categoryURL = vkc_rootURL + catURL + catId.intValue();
                        // Get the name of the category (hierarchy).
                        VKCCategory  cat = VKCCategorySerializer.retrieveCategory( catId );
                        categoryName = cat.getName();
                        Integer parent = cat.getParentCategoryId();
                        // Walks up to the root, prefixing each parent's name. Example: Reports
                        // under Finance, which has no parent, yields Finance/Reports.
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
                    if (debug) VKCLogManager.infoLog(this, dbex+"");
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

                    // The author name comes from the document. Since getDoc grouped by publisher
                    // id, publisher is the same user as userID, and their address is shown only
                    // when they allow it.
                    authorName  = doc.getAuthorName();
                    if (publisher.getShowEmail())
                        publisherEmail = publisher.getEmail();
                    else
                        publisherEmail = null;
                }
                catch ( DBException dbex )
                {
                    VKCLogManager.errorLog( this, "", "VKCDocPublishMail.sendMail():", dbex );
                    // The document is left out of the mail, though it is already flagged expired.
                    continue;
                }

                // Create Velocity Template Engines
                createTemplateParser();
                // parser could not be initialized
                if( plainTemplateParser == null && htmlTemplateParser == null )
                    continue;

                // valueMap is an inherited field, replaced by a fresh map for each document so
                // that each docInfos entry stays separate.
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
                    valueMap.put("dockeywords", VKCStringUtils.filterUnicodeChars(docKeywords));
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
                // The parsers used here are the ones created for the last document handled in the
                // loop, and both render the same context.
                plainTemplateParser.setContextData( context );
                String asciiPath = "templates/${template.name}/velocitytemplates/mail/doc_expired_notification.plain";
                asciiText = plainTemplateParser.createString( ServletUtils.replacePathVars( asciiPath, user ) );
            }

            // do the same thing for html parser
            String htmlText = null;
            if ( htmlTemplateParser != null )
            {
                htmlTemplateParser.setContextData( context );
                String htmlPath = "templates/${template.name}/velocitytemplates/mail/doc_expired_notification.html";
                htmlText = htmlTemplateParser.createString( ServletUtils.replacePathVars( htmlPath, user ) );
            }


            try
            {
                if (debug) VKCLogManager.infoLog( this, "sending SMTPMail " + sendedMailCount+"..." );
                mailUtils.setUser(user);

                // Users with HTML notification get the text and HTML parts through the logo
                // variant; others get the text part only. Neither call passes attachments.
                if (user.isEnableHtmlNotification())
                {
                    mailUtils.sendSMTPMailWithVKCLogo( senderAddr,
                                            recepient,
                                            mailSubject,
                                            asciiText,
                                            htmlText,
                                            null,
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
                                            null,
                                            null,
                                            smtpServer,
                                            smtpUsername,
                                            smtpPassword);
                }


                // Reached only if the send returned normally; a failed send is logged at info
                // level and the reset below still runs.
                sendedMailCount = sendedMailCount + 1;
            }
            catch(Exception iex)
            {
                VKCLogManager.infoLog( this, iex+"" );
            }
            asciiText = null;
            // Resetting the parsers means the both-null check for the next publisher reflects only
            // parsers created while handling that publisher.
            plainTemplateParser = null;
            htmlTemplateParser = null;
            docInfos.removeAllElements();
        }
        return sendedMailCount;
    }


} // DocExpiredNotification
