/*
 * Single daemon thread that turns queued documents into per-user document mails. Callers either
 * queue a document directly with addForPopulation, or stage it with prepareForPopulation and later
 * move it with completeOutstandingDocument or drop it with removePreparedForPopulation. After an
 * initial two-minute wait, run drains the ready queue once per NotificationCheckPeriod. It wakes
 * the publishing mail thread when mails were created.
 */
package vkc.messenger.mail;

import java.util.Vector;

import vkc.db.entities.VKCDocument;
import vkc.db.serializer.VKCSysParameterSerializer;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.view.WebShare;

public class UserDocMailsPopulator extends Thread {
    
    private static final UserDocMailsPopulator instance = new UserDocMailsPopulator();
    
    /**
     * Documents ready for mail population; run removes them from the front, so they are handled in
     * insertion order.
     */
    private Vector outstandingDocuments = new Vector();
    /**
     * Staging area; nothing here is processed until completeOutstandingDocument moves it to the
     * ready queue.
     */
    private Vector prepareOutstandingDocuments = new Vector();

    private UserDocMailsPopulator() {
        setPriority(Thread.MIN_PRIORITY);
        setDaemon(true);
    }
    
    public static UserDocMailsPopulator getInstance() {
        return instance;
    }
    
    @Override
    public void run() {
        try {
            Thread.sleep(2 * 60 * 1000);
        } catch (InterruptedException e1) {
            Thread.currentThread().interrupt();
            return;
        }
        
        long startTime = 0L;
        long periodMillis = 0L;
        long remainingMillis = 0L;
        
        while (true) {
            
            try {
                startTime = System.currentTimeMillis();
                // The parameter is in minutes, so the default 10 gives 600000 ms. It is read on
                // every pass, so a changed value applies from the next pass.
                periodMillis = 60L * 1000 * VKCSysParameterSerializer.retrieveIntValue("MAIL", "NotificationCheckPeriod", 10);

                // populate this waiting documents into mails
                if (!outstandingDocuments.isEmpty()) {
                    int userDocMailCount = 0;
                    
                    while (!outstandingDocuments.isEmpty()) {
                        VKCDocument doc = (VKCDocument) outstandingDocuments.remove(0);
                        
                        // Each call returns the number of mails created for the document. A
                        // DBException aborts the rest of the drain, and documents still queued
                        // wait for the next pass.
                        userDocMailCount += MailManager.getMailManager().populateUserDocMails(doc);
                    }
                    
                    if (userDocMailCount > 0) {
                        WebShare.docPublishMail.wakeUp();
                    }
                } else {
                    // sleep for given interval
                    try {
                        Thread.sleep(periodMillis);
                    } catch (InterruptedException e) {
                        // Restoring the interrupt flag and returning ends the thread for good; the
                        // same holds for the other sleeps.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    continue;
                }
            } catch (DBException e) {
                VKCLogManager.errorLog(this, "", e.getMessage(), e);
            }
            
            // sleep the rest of the current period.
            remainingMillis = periodMillis - (System.currentTimeMillis() - startTime);
            
            // Keeps passes aligned to the period: with 600000 ms and a 45000 ms drain the thread
            // sleeps 555000 ms, while a drain longer than the period skips the sleep.
            if (remainingMillis > 0L) {
                try {
                    Thread.sleep(remainingMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
    
    public void addForPopulation(VKCDocument document) {
        outstandingDocuments.add(document);
    }
    
    public void prepareForPopulation(VKCDocument document) {
        prepareOutstandingDocuments.add(document);
    }
    
    public void removePreparedForPopulation(VKCDocument document) {
        prepareOutstandingDocuments.remove(document);
    }
    
    public void completeOutstandingDocument(VKCDocument document) {
        // indexOf matches by equals, so a document that was never staged is ignored rather than
        // queued.
        int index = prepareOutstandingDocuments.indexOf(document);
        
        if (index != -1) {
            VKCDocument doc = (VKCDocument) prepareOutstandingDocuments.remove(index);
            outstandingDocuments.add(doc);
        }
    }
}
