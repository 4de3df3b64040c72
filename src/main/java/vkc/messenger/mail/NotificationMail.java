/*
 * Base thread for notification mails that keeps SMTP settings, link prefixes, a recipient, plain
 * and HTML template parsers and a value map for subclasses to use. The constructor makes it a
 * minimum-priority daemon thread. mailManager and mailUtils stay null until init loads the MAIL
 * system parameters and builds the root URL. updateSysParameters re-reads the same settings later
 * without throwing. The enabled flag follows the EnableMail parameter unless setEnabled overrides
 * it.
 */
package vkc.messenger.mail;

import java.util.HashMap;

import vkc.db.entities.VKCLanguage;
import vkc.db.serializer.VKCSysParameterSerializer;
import vkc.exception.DBException;
import vkc.misc.MailUtils;
import vkc.misc.TemplateParser;
import vkc.misc.VKCLogManager;
import vkc.view.WebShare;

public abstract class NotificationMail extends Thread {

    /**
     * Defaults to true, so init and createTemplateParser write their info log lines.
     */
    boolean debug = true;
    private boolean enabled = true;
    
    public MailManager mailManager = null;

    public MailUtils mailUtils = null;
    
    public String rootPath = null;
    public String vkc_rootURL = null;
    /**
     * Both link paths end with objectId= so an object id can be appended, and vkc_rootURL supplies
     * the host and context part in front of them.
     */
    public String catURL = "/sysLink.do?linkType=categoryLink&objectId=";
    public String docURL = "/sysLink.do?linkType=documentLink&objectId=";

    //MailUtils info
    public String smtpServer;
    public String smtpUsername; 
    public String smtpPassword;
    public String senderAddr; 

    
    public String recepient = null;
    public TemplateParser plainTemplateParser = null;
    public TemplateParser htmlTemplateParser = null;
    public HashMap valueMap = null;
    
    //MultiLanguage Support
    public VKCLanguage language;
    
    public NotificationMail() {
        // Daemon status must be set before the thread starts, because Thread.setDaemon throws
        // IllegalThreadStateException on a live thread; as a daemon it does not keep the JVM
        // running.
        setPriority(Thread.MIN_PRIORITY);
        setDaemon(true);  
    }
    /**
     * Get MailManager, Server URL, MailUtils Info from sys_parameter
     * @throws vkc.exception.DBException 
     */
    public boolean init() throws DBException {
    	
    	if(debug) {
        	VKCLogManager.infoLog(this, "Initializes NotificationMail "+this.getClass().getName()+"...");
        }
    	
        mailManager = MailManager.getMailManager();
        rootPath  = WebShare.VKC_ROOT_PATH;
        
        senderAddr = VKCSysParameterSerializer.retrieveValue("MAIL", "AdminEmail", "");
        smtpServer = VKCSysParameterSerializer.retrieveValue("MAIL", "MailServer", "");
        smtpUsername = VKCSysParameterSerializer.retrieveValue("MAIL", "MailUsername", "");
        smtpPassword = VKCSysParameterSerializer.retrieveValue("MAIL", "MailPassword", "");
        vkc_rootURL = WebShare.getRootURL()+WebShare.getContextPath();
        String enableMail = VKCSysParameterSerializer.retrieveValue("MAIL", "EnableMail");
        
        // Each missing value stops initialisation with IllegalArgumentException before mailUtils
        // is created, so a failed init leaves mailUtils null.
        if ( rootPath == null) {
          throw new IllegalArgumentException("rootPath must not be null");  
        } if (senderAddr == null){
          throw new IllegalArgumentException("senderAddr must not be null");  
        } if (smtpServer == null) {
          throw new IllegalArgumentException("smtpServer must not be null");
        } if (vkc_rootURL == null) {
          throw new IllegalArgumentException("vkc_rootURL must not be null");
        } if (enableMail == null) {
        	throw new IllegalArgumentException("enableMail must not be null"); 
        }
        // Mail is enabled only for exactly 1; a non-numeric value throws NumberFormatException out
        // of init.
        enabled = Integer.parseInt(enableMail) == 1;
        
        mailUtils = new MailUtils(null);
        return true;
        
    }
    
    public void updateSysParameters() {
    	try {
    		senderAddr = VKCSysParameterSerializer.retrieveValue("MAIL", "AdminEmail", "");
            smtpServer = VKCSysParameterSerializer.retrieveValue("MAIL", "MailServer", "");
            smtpUsername = VKCSysParameterSerializer.retrieveValue("MAIL", "MailUsername", "");
            smtpPassword = VKCSysParameterSerializer.retrieveValue("MAIL", "MailPassword", "");
            vkc_rootURL = WebShare.getRootURL()+WebShare.getContextPath();
            // Here only 0 disables, so a value of 2 enables mail. Any failure, including a missing
            // or non-numeric value, is only logged, and fields assigned before it keep their new
            // values.
            if (Integer.parseInt(VKCSysParameterSerializer.retrieveValue("MAIL", "EnableMail")) == 0) {
             enabled = false;
            } else {
             enabled = true;
            }
    	} catch(Exception e) {
    		VKCLogManager.errorLog(this, "1", "updateSysParameters failed : "+e.getMessage(), e);
    	}
    }
    
    public void setEnabled(boolean bool) {
        enabled  = bool;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void createTemplateParser() {
        //Create TemplateParser 
        try {
            // The two parsers are fetched in separate try blocks so a failure for one part still
            // lets the other be set; a failed field keeps its previous value.
            plainTemplateParser = TemplateParser.getTemplateParser();
        } catch(Exception e) {
            if(debug) VKCLogManager.infoLog(this, "Get TemplateParser for Email plain part failed!");
        }
        try {
            htmlTemplateParser = TemplateParser.getTemplateParser();
        } catch(Exception e) {
            if(debug) VKCLogManager.infoLog(this, "Get TemplateParser for Email html part failed!");
        }
    }
    
}
