/*
 * Runs a background loop that mails users about newly published documents. Each pass of run reads
 * every user-document mail entry from mailManager, ages the processed ones, collects unprocessed
 * ones whose send time has come and hands them to sendMail. sendMail groups them per user and per
 * entry subject, fills a template value map for each document and sends one mail per group;
 * updateDB marks a group processed only after its mail went out. Between passes the loop sleeps
 * until the next send time or for a fixed interval. wakeUp, called from another thread, sets
 * newDocPublished and interrupts that sleep, so these flags are shared between the two threads.
 */
package vkc.messenger.mail;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.lucene.search.Sort;

import vkc.db.entities.VKCCategory;
import vkc.db.entities.VKCDocument;
import vkc.db.entities.VKCSearchQuery;
import vkc.db.entities.VKCUser;
import vkc.db.entities.VKCUserDocMail;
import vkc.db.serializer.VKCCategorySerializer;
import vkc.db.serializer.VKCUserSerializer;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.search.Search;
import vkc.util.ServletUtils;
import vkc.util.StringUtils;
import vkc.util.VKCStringUtils;
import vkc.view.WebShare;
import vkc.view.bean.ResourceInfo;

public class DocPublishNotification extends NotificationMail {
  /**
   * Up to this many titles are added to the subject; reaching the count appends " ..." instead of
   * further titles.
   */
  private static final int MAX_DOCS_IN_SUBJECT = 3;
  private Collection userDocMails;
  /**
   * Due, unprocessed entries of the current pass; mapUserDocMail empties it when sendMail runs.
   */
  private Vector userDocMailsToProcess = new Vector();
  private VKCUserDocMail userDocMail;
  /**
   * Length of each sleep in milliseconds; 100000 is 100 seconds, restored whenever nothing is
   * pending and moved toward newTimeToSleep otherwise.
   */
  private long sleepingTime = 100000l;
  /**
   * Milliseconds until the send time of the last scanned entry that lay more than a second ahead;
   * it is not reset between passes.
   */
  private long newTimeToSleep = 0l;
  /**
   * After a scan, the number of unprocessed entries still waiting for a later send time; zero
   * selects the open-ended wait.
   */
  private int mailCount = 0;
  /**
   * Set around each sleep so that wakeUp only interrupts the thread while it is sleeping.
   */
  private boolean sleeping = false;
  /**
   * Set by wakeUp and cleared in each pass right after the entries are read; a true value ends or
   * skips the wait that follows the pass.
   */
  private boolean newDocPublished = false;
  
  /**
   * Stops at once if init fails; otherwise loops forever, catching each Exception of a pass so
   * that one bad entry or mail does not end the loop.
   */
  public void run() {
    try {
      if (init()) {

        while (true) {
          try {
            // While disabled the loop only polls every sleepingTime ms and reads no entries.
            if (!isEnabled()) {
              try {
                sleeping = true;
                sleep(sleepingTime);
                sleeping = false;
              } catch (InterruptedException iex1) {}
              continue;
            }
            
            if (debug)
              VKCLogManager.infoLog(this, "DocPublishNotification is running...");
            try {
              userDocMails = mailManager.getUserDocMails();
              
              synchronized(this) {
                // Cleared after the read, so a publication signalled from here on causes another
                // pass without waiting.
                newDocPublished = false;
              }
              
              mailCount = userDocMails.size();
              // Entries left from a pass that failed are found again by this scan.
              userDocMailsToProcess.removeAllElements();
              
              for (Iterator udmIt = userDocMails.iterator(); udmIt.hasNext();) {
                userDocMail = (VKCUserDocMail)udmIt.next();
                Timestamp sendOnTimestamp = userDocMail.getSendOn();
                
                // A processed value of 0 marks an entry that has not been mailed yet.
                if (userDocMail.getProcessedIntValue() == 0) {
                  long currentTime = System.currentTimeMillis();
                  long sendOnTime = sendOnTimestamp.getTime();
                  
                  // An entry due within one second is sent now. An entry 5000 ms ahead sets
                  // newTimeToSleep to 5000 instead; with several future entries, the last one
                  // scanned wins.
                  if (sendOnTime - currentTime > 1000l) {
                    newTimeToSleep = sendOnTime - currentTime;
                  } else {
                    userDocMailsToProcess.add(userDocMail);
                  }
                } else {
                  // Entries already mailed are only aged: set invalid and later deleted, as their
                  // own time checks decide.
                  if (userDocMail.isTimeToSetInvalid())
                    mailManager.setUserDocMailInvalid(userDocMail.getUdmId());
                  
                  if (userDocMail.isTimeToDelete())
                    mailManager.deleteUserDocMail(userDocMail.getUdmId());
                  
                  mailCount--;
                }
              }
              
              int docMailCount = userDocMailsToProcess.size();

              // mailCount now counts only unprocessed entries waiting for a later time: 10 entries
              // with 4 processed and 3 due leave 3.
              mailCount -= docMailCount;
              
              if (docMailCount > 0) {
                sendMail(userDocMailsToProcess);
                userDocMailsToProcess.removeAllElements();
              }
              
            } catch (DBException dbex) {
              VKCLogManager.infoLog(this, dbex+"");
            }
            
            // Nothing is scheduled, so wait in 100-second steps until wakeUp reports a publication
            // or interrupts the sleep.
            if (mailCount == 0) {
              sleepingTime=100000l;
              
              boolean completed = false;
               
              // completed is assigned newDocPublished inside the condition, so each timeout
              // rechecks the flag and keeps waiting while it is false.
              while (!completed && !(completed = newDocPublished)) {
                try {
                  sleeping = true;
                  sleep(sleepingTime);
                  sleeping = false;
                } catch (InterruptedException iex) {
                  completed = true;
                }
              }
            } else {
              
              // A publication signalled during the pass skips the sleep and starts the next pass
              // at once.
              if (!newDocPublished) {
                
                // With one pending entry the sleep becomes its delay in either direction; with
                // more it is only shortened. sleepingTime 100000 and newTimeToSleep 30000 give
                // 30000; with two pending and newTimeToSleep 200000 it stays 100000.
                if ((mailCount == 1 && sleepingTime < newTimeToSleep) || (sleepingTime > newTimeToSleep))
                  sleepingTime = newTimeToSleep;
                 
                try {
                  sleeping = true;
                  sleep(sleepingTime);
                  sleeping = false;
                } catch (InterruptedException iex2) {}
              }
            }
          } catch (Exception ex) {
            // Logs the failure and goes on with the next pass.
            VKCLogManager.errorLog(this,"1","DocPublishNotification thread caught exception -> continue execution",ex);
          }
        }
      } else {
        VKCLogManager.infoLog(this,"Init VKCDocPublishMail failed...");
      }
    } catch (Exception ex) {
      VKCLogManager.errorLog(this,"","run failed: ",ex);
    }
  }
  
  /**
   * Called from another thread when a document is published; does nothing while notifications are
   * disabled.
   */
  public void wakeUp() {
    if (!isEnabled()) return;
    
    synchronized(this) {
      // Set even if the thread is awake, so the wait after its current pass ends without sleeping.
      newDocPublished = true;
    }
    
    // The loop skips its own sleeping = false when its sleep is interrupted, so the flag is
    // cleared here before interrupting; a second call then does not interrupt again.
    if (!isInterrupted() && sleeping) {
      synchronized(this) {
        sleeping = false;
      }

      interrupt();
    }
  }

  /**
   * Sends the notification mail for a new publication/s
   * @return int The number of sended mails
   */
  private int sendMail(Vector udmToProcess) {
    // Returns the number of mails whose send call did not throw. Each round of the loops below
    // builds one mail whose body lists one value map per document.
    VKCUser user = null, publisher = null;
    String docTitle = "";
    int sendedMailCount = 0;
    String asciiText = null, htmlText = null;
    String docDescription = null, docKeywords = null, docName = null;
    VKCDocument relDoc = null;
    String relDocName = null, relDocUrl = null;
    String categoryName = null, categoryURL = null;
    Integer docId = null, catId = null;
    Vector docInfos = new Vector();
    
    // Empties udmToProcess; keys come out in HashMap order, so users are mailed in no set order.
    HashMap map = mapUserDocMail(udmToProcess);
    
    Set keys = map.keySet();
    
    // Subject of the group being built; null means the next remaining entry starts a new group. It
    // is reset after each mail, so it is null when each user starts.
    String subjectForNotification = null;
    
//  first loop
    for (Iterator mapit = keys.iterator(); mapit.hasNext();) {
      Integer userId = (Integer)mapit.next();
      Vector udms = (Vector)map.get(userId);
      // Collects the entries of one mail while the loop below empties udms. A sent mail marks
      // them processed, including entries skipped after a failed lookup.
      Vector udmsUpdate = new Vector();
      // The first entry's user supplies address, language and template for all of this user's
      // mails.
      user = ((VKCUserDocMail)udms.get(0)).getUser();
      recepient = VKCStringUtils.decodeXmlEntities(user.getEmail());
      language = user.getLanguage();
      String subject = WebShare.resources.getMessage(language.getLocale(),
                         "vkc.messenger.docsPublishedSubject");

//    second loop
      docInfos.removeAllElements();
      
      int numDocsInSubject = 0;
      
      // Each round sends one mail for the subject of the first remaining entry; entries with other
      // subjects stay for later rounds. Subjects A, B, A give one mail with both A entries, then
      // one with B.
      while (!udms.isEmpty()) { // game over while the vector is empty
        for (Iterator it = udms.iterator(); it.hasNext();) {  // walk over the set of elements (documents)
          VKCUserDocMail udm = (VKCUserDocMail)it.next();
          
          if (subjectForNotification != null && !subjectForNotification.equals(udm.getSubject()))
            continue;
          
          it.remove();
          udmsUpdate.add(udm);
          subjectForNotification = udm.getSubject();
          VKCDocument doc = udm.getDocument();
          VKCSearchQuery query = udm.getRelQuery();
          docId = doc.getDocumentId();
          catId = doc.getCategoryId();
  
          relDoc = udm.getRelDoc();
          
          if (relDoc != null)
            relDocName = relDoc.getName();
  
          docTitle = doc.getTitle();

          // Non-empty titles are appended as <title>; on reaching three, " ..." follows at once
          // and the counter moves to 4, so neither branch fires again. Titles a, b, c give base
          // <a> <b> <c> ...
          if (numDocsInSubject < MAX_DOCS_IN_SUBJECT && !StringUtils.isEmpty(docTitle)) {
            subject = subject+" <"+VKCStringUtils.decodeXmlEntities(docTitle)+">";
            numDocsInSubject++;
          }
  
          if (numDocsInSubject == MAX_DOCS_IN_SUBJECT) {
            subject = subject+" ...";
            numDocsInSubject++;
          }
            
          docDescription = doc.getDescription();
          docKeywords = doc.getKeywordsAsString();
          docName = doc.getName();
  
          // Publication date in the pattern stored under date.medium.format for the user's locale.
          String dateString = new SimpleDateFormat(WebShare.resources.getMessage(
                                language.getLocale(), "date.medium.format")).
                                format(doc.getPublished());
  
          // Reset per entry so that values of the previous document are not carried over.
          categoryName = null;
          categoryURL = null;
          relDocUrl = null;
          try {
  
            if (catId != null) { 
              categoryURL = vkc_rootURL+catURL+catId.intValue();
              
              VKCCategory cat = VKCCategorySerializer.retrieveCategory(catId);
              categoryName = cat.getName();
              
              // Walks up the parent chain, prefixing each parent: a leaf Java under Programming
              // under Books yields Books/Programming/Java.
              for (Integer parent = cat.getParentCategoryId(); parent != null;
                   parent = cat.getParentCategoryId()) {
                cat = VKCCategorySerializer.retrieveCategory(parent);
                categoryName = cat.getName()+"/"+categoryName;
              }
              
              // The related document's link is only built for a document with a category, and the
              // related-document block below requires it.
              if (relDoc != null)
                relDocUrl = vkc_rootURL+docURL+relDoc.getDocumentId();
            }
          } catch (DBException dbex) {
            VKCLogManager.errorLog(this,"",dbex.getMessage(),dbex);
            // Skips this document: it stays in udmsUpdate but gets no entry in docInfos.
            continue;
          }
          
  //      retrieve the publisher, the author name and the publisher's mail address
          String publisherEmail, authorName;
          
          try {
            publisher = VKCUserSerializer.retrieveUser(doc.getPublisherId());
            authorName = doc.getAuthorName();

            // The publisher's address is only offered when their profile allows it; otherwise the
            // email key is left out of the map.
            if (publisher.getShowEmail()) {
              publisherEmail = publisher.getEmail();
            } else {
              publisherEmail = null;
            }
          } catch (DBException dbex) {
            VKCLogManager.errorLog(this,"","VKCDocPublishMail.sendMail():",dbex);
            continue;
          }
  
          // Parsers are created for each document; if neither exists, the document is left out of
          // the mail body.
          createTemplateParser();
          
          if (plainTemplateParser != null || htmlTemplateParser != null) {
  
            // A new map per document, because docInfos keeps a reference to each one.
            valueMap = new HashMap();
            valueMap.put( "docname", VKCStringUtils.filterUnicodeChars(docName) );
            valueMap.put( "doctitle", VKCStringUtils.filterUnicodeChars(docTitle) );
            valueMap.put( "date", dateString );
            valueMap.put( "authorname", VKCStringUtils.filterUnicodeChars(authorName) );
            valueMap.put( "publishername", VKCStringUtils.filterUnicodeChars(publisher.getLastnameLabel() ));
            valueMap.put( "docurl", vkc_rootURL+docURL+docId.intValue() );
            valueMap.put( "categoryurl", categoryURL );
            valueMap.put( "categoryname", VKCStringUtils.filterUnicodeChars(categoryName) );
  
            // Empty keywords or description still give the templates a defined empty value.
            if (!StringUtils.isEmpty(docKeywords))
              valueMap.put( "dockeywords", VKCStringUtils.filterUnicodeChars(docKeywords) );
            else
              valueMap.put("dockeywords", "");
  
            if (!StringUtils.isEmpty(docDescription))
              valueMap.put( "docdescription", VKCStringUtils.filterUnicodeChars(docDescription) );
            else
              valueMap.put("docdescription", "");
  
            if (publisherEmail != null)
              valueMap.put("email", publisherEmail);
              
  //          get related docs
            if (relDoc != null && relDoc.getDocumentId() != null && relDocName != null && relDocUrl != null) {
              org.apache.lucene.search.Hits relDocuments = null;
              
              try {
                relDocuments = Search.whatsRelated(doc, null, null, "*", null, null, null, null, new Sort());
              } catch (Exception ex) {
                VKCLogManager.errorLog(this, "", "WhatsRelated failed for document "+doc.getName(), ex);  
              }
              
              if (relDocuments != null) {
    
                int relDocumentsLength = relDocuments.length();
                
                for (int i=0;i<relDocumentsLength;i++) {
                  try {
                    if (relDoc.getDocumentId().equals( new Integer(relDocuments.doc(i).get("documentId")))) {
                      valueMap.put("reldocurl", relDocUrl);
                      valueMap.put("reldocname", VKCStringUtils.filterUnicodeChars(relDocName));
                      // Score as a percentage with two decimals: 0.87654 becomes round(8765.4) =
                      // 8765, then 87.65.
                      valueMap.put("reldocpercent", String.valueOf((Math.round(relDocuments.score(i)*10000))/100.0));
                      break;
                    }
                  }
                  catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                  }
                  catch (java.io.IOException ioe) {
                    ioe.printStackTrace();
                  }
                }
              }
              
              // Runs whether or not the search above succeeded.
              Search.searchFinished();
            }
            
  //          get related queries
            if (query != null) {
              // Reruns the stored query as this user; its text and score are added only if this
              // document is among the results.
              org.apache.lucene.search.Hits results = Search.search(query.getSearchQuery(), query.getFrom(), query.getUntil(),
                                         query.getSelectedResultLimitation(), user, query.getCategoryId(), null, null, new Sort());
              
              if (results != null) {
                int resultsLength = results.length();
                
                for (int i=0;i<resultsLength;i++) {
                  try {
                    if (doc.getDocumentId().equals( new Integer(results.doc(i).get("documentId")))) {
                      try {
                        valueMap.put("queryhtml", query.getLocalizedHTMLString(WebShare.resources,language.getLocale(),false,false));
                        valueMap.put("queryascii", VKCStringUtils.filterUnicodeChars(query.getLocalizedASCIIString(
                                                     WebShare.resources,language.getLocale(),false,false)));
                        valueMap.put("querypercent", String.valueOf((Math.round(results.score(i)*10000))/100.0));
                      } catch (DBException dbex) {
                        VKCLogManager.errorLog(this,"",dbex.getMessage(),dbex);
                      }
                      
                      break;
                    }
                  }
                  catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                  }
                  catch (java.io.IOException ioe) {
                    ioe.printStackTrace();
                  }
                }
              }
              
              Search.searchFinished();
            }
            
            docInfos.add(valueMap);
          }
        }
        
        // Context shared by both templates; docInfos holds the value maps of every document in
        // this group.
        HashMap context = new HashMap();
  
        context.put("language", language.getShortName() );
        context.put("adminEmail", senderAddr);
        context.put("docInfos", docInfos);
        context.put( "fullname", VKCStringUtils.filterUnicodeChars(
                                   user.getFirstname() + " " + user.getLastname() ) );
        context.put( "resources", new ResourceInfo(WebShare.resources,language.getLocale()) );
        context.put( "vkcstringutils", new VKCStringUtils());
        context.put( "template", user.getTemplate().getName() );
  
        if (plainTemplateParser != null) {
          plainTemplateParser.setContextData(context);
          // replacePathVars fills ${template.name} in the path from the user.
          String asciiPath = "templates/${template.name}/velocitytemplates/mail/doc_publish_notification.plain";
          asciiText = plainTemplateParser.createString(ServletUtils.replacePathVars(asciiPath, user));
        }
  
        if (htmlTemplateParser != null) {
          htmlTemplateParser.setContextData(context);
          String htmlPath = "templates/${template.name}/velocitytemplates/mail/doc_publish_notification.html";
          htmlText = htmlTemplateParser.createString(ServletUtils.replacePathVars(htmlPath, user));
        }
        
        try  {
          if (debug)
            VKCLogManager.infoLog(this,"Sending SMTPMail no. "+sendedMailCount+"...");
          mailUtils.setUser(user);
          
          // The mail subject is the decoded entry subject followed by the built title list.
          if (user.isEnableHtmlNotification()) {
            mailUtils.sendSMTPMailWithVKCLogo(senderAddr, recepient, VKCStringUtils.decodeXmlEntities(subjectForNotification)+
                                              " "+subject, asciiText, htmlText, null, null, smtpServer, smtpUsername, smtpPassword);
          } else {
            mailUtils.sendSMTPMail(senderAddr, recepient, VKCStringUtils.decodeXmlEntities(subjectForNotification)+
                                   " "+subject, asciiText, null, null, null, smtpServer, smtpUsername, smtpPassword);
          }
          
          sendedMailCount++;
  
          // Entries are marked processed only after the send call returned; if it threw, they stay
          // unprocessed and the next scan finds them again.
          updateDB(udmsUpdate);
        } catch (Exception iex) {
          VKCLogManager.errorLog(this,"","Failed!",iex);
        }
        
        // Resets the per-mail state before the next subject group; the parsers are created again
        // for the next document.
        asciiText = null;
        subject = WebShare.resources.getMessage(language.getLocale(),
                          "vkc.messenger.docsPublishedSubject");
        plainTemplateParser = null;
        htmlTemplateParser = null;
  
        docInfos.removeAllElements();
        udmsUpdate.removeAllElements();
        numDocsInSubject = 0;
        subjectForNotification = null;
      }
    }
    
    return sendedMailCount;
  }
  

  /**
   * Splits the due entries into per-user vectors keyed by user id, keeping scan order within each
   * user. Removes every element from udms, which must not be empty, since the first remove(0) is
   * not guarded.
   */
  private HashMap mapUserDocMail(Vector udms) {
    HashMap map = new HashMap();
    
    Vector v = new Vector();
    VKCUserDocMail udm = (VKCUserDocMail)udms.remove(0);
    Integer userId = udm.getUser().getUserId();
    
    v.add(udm);
    map.put(userId, v);
    
    while (!udms.isEmpty()) {
      udm = (VKCUserDocMail)udms.remove(0);
      userId = udm.getUser().getUserId();
      
      if (map.containsKey(userId)) {
        Vector userUdms = (Vector)map.get(userId);
        userUdms.add(udm);
      } else {
        Vector tmp = new Vector();
        tmp.add(udm);
        map.put(userId, tmp);
      }
    }

    return map;
  }


  /**
   * Update the processed column in the database
   */
  private void updateDB(Vector udms) {
    
    // Each entry is updated on its own, so a failing update is logged and the remaining entries
    // are still marked.
    Iterator it = udms.iterator();
    
    while (it.hasNext()) {
      VKCUserDocMail udm = (VKCUserDocMail)it.next();
      
      try {
        mailManager.setUserDocMailProcessed(udm.getUdmId());
      } catch (DBException dbEx) {
        VKCLogManager.errorLog(this,"","Update of processed userdocmails failed!",dbEx);
      }
    }
  }
}
