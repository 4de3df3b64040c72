package vkc.db.entities;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A notification mail about a document queued for a user (table USERDOCMAILS). Processed is 0
 * while it waits to be sent at sendOn, 1 once sent at wasSendAt, 2 once it no longer holds back
 * the user's next mail.
 */
public class VKCUserDocMail implements Serializable {

    /** days a mail stays in the table after it was sent */
    public static final int KEEP_DAYS = 30;

    private Integer udmId;
    private VKCUser user;
    private String subject;
    private VKCDocument document;
    private Timestamp sendOn;
    private Integer processed = new Integer(0);
    private Timestamp wasSendAt;
    private VKCDocument relDoc;
    private VKCSearchQuery relQuery;

    public Integer getUdmId() {
        return udmId;
    }

    public void setUdmId(Integer udmId) {
        this.udmId = udmId;
    }

    public VKCUser getUser() {
        return user;
    }

    public void setUser(VKCUser user) {
        this.user = user;
    }

    /**
     * @return the subject the user gave the registration that caused the mail
     */
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public VKCDocument getDocument() {
        return document;
    }

    public void setDocument(VKCDocument document) {
        this.document = document;
    }

    public Timestamp getSendOn() {
        return sendOn;
    }

    public void setSendOn(Timestamp sendOn) {
        this.sendOn = sendOn;
    }

    public void setProcessed(Integer processed) {
        this.processed = processed;
    }

    public int getProcessedIntValue() {
        return processed.intValue();
    }

    public void setWasSendAt(Timestamp wasSendAt) {
        this.wasSendAt = wasSendAt;
    }

    /**
     * @return the registered document the mailed one is related to, null when none caused it
     */
    public VKCDocument getRelDoc() {
        return relDoc;
    }

    public void setRelDoc(VKCDocument relDoc) {
        this.relDoc = relDoc;
    }

    /**
     * @return the registered query the mailed document matches, null when none caused it
     */
    public VKCSearchQuery getRelQuery() {
        return relQuery;
    }

    public void setRelQuery(VKCSearchQuery relQuery) {
        this.relQuery = relQuery;
    }

    /**
     * @return true for a sent mail whose user's messaging period has passed since it was sent
     */
    public boolean isTimeToSetInvalid() {
        return processed.intValue() == 1
                && sentBefore(60000L * user.getMessagingTimePeriod().longValue());
    }

    /**
     * @return true for an invalid mail sent more than KEEP_DAYS days ago
     */
    public boolean isTimeToDelete() {
        return processed.intValue() == 2 && sentBefore(KEEP_DAYS * 86400000L);
    }

    private boolean sentBefore(long millis) {
        return wasSendAt == null || wasSendAt.getTime() + millis <= System.currentTimeMillis();
    }
}
