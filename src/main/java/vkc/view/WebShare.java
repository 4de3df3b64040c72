package vkc.view;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.struts.util.MessageResources;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import vkc.db.GenericDBImpl;
import vkc.db.VKCDatabase;
import vkc.db.entities.VKCCategory;
import vkc.db.entities.VKCUser;
import vkc.db.helper.DBHelper;
import vkc.db.serializer.VKCCategorySerializer;
import vkc.db.serializer.VKCSysParameterSerializer;
import vkc.exception.DBException;
import vkc.messenger.mail.DocDeleteNotification;
import vkc.messenger.mail.DocExpiredNotification;
import vkc.messenger.mail.DocPublishNotification;
import vkc.messenger.mail.UserDocMailsPopulator;
import vkc.misc.VKCLogManager;
import vkc.search.Classifier;
import vkc.search.Search;
import vkc.server.archive.DocumentStore;

/**
 * The application's shared state, set up once by init.
 */
public class WebShare {

    public static VKCDatabase database = null;

    public static MessageResources resources = null;

    /**
     * The users logged in, by session id.
     */
    public static final Hashtable activeUsers = new Hashtable();

    private static Properties properties = new Properties();

    private static String webApplicationDir;

    /**
     * Reads WEB-INF/vkc.properties and opens the database; a database without tables is made
     * from WEB-INF/vkc.sql. Then loads the message resources and starts the logging as the
     * LOGGING system parameters say.
     */
    public static synchronized void init(String webpath) throws Exception {
        webApplicationDir = webpath;
        FileInputStream in = new FileInputStream(webpath + "/WEB-INF/vkc.properties");
        properties.load(in);
        in.close();
        database = GenericDBImpl.getInstance(properties);
        Connection conn = database.getConnection();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'");
            rs.next();
            if (rs.getInt(1) == 0) {
                stmt.execute("RUNSCRIPT FROM '" + new File(webpath, "WEB-INF/vkc.sql").getAbsolutePath() + "' CHARSET 'UTF-8'");
                conn.commit();
            }
        } finally {
            DBHelper.close(rs);
            DBHelper.close(stmt);
            DBHelper.close(conn);
        }
        resources = MessageResources.getMessageResources("ApplicationResources");
        initLogging();
        initSearch();
        initMail();
    }

    private static void initLogging() throws Exception {
        VKCLogManager.setMaxLogFileSize(VKCSysParameterSerializer.retrieveIntValue("LOGGING", "MaxLogFileSize", 1024 * 1024));
        VKCLogManager.setMaxLogFileCount(VKCSysParameterSerializer.retrieveIntValue("LOGGING", "MaxLogFileCount", 1));
        VKCLogManager.setMaxWebdavLogFileSize(VKCSysParameterSerializer.retrieveIntValue("LOGGING", "MaxWebdavLogFileSize", 1024 * 1024));
        VKCLogManager.setTimestampFormat(VKCSysParameterSerializer.retrieveValue("LOGGING", "TimestampFormat"));
        VKCLogManager.setLogToConsole(VKCSysParameterSerializer.retrieveIntValue("LOGGING", "LogToConsole", 0) == 1);
        VKCLogManager.setEnableLogging(VKCSysParameterSerializer.retrieveIntValue("LOGGING", "EnableLogging", 0) == 1);
        String[] names = {"ErrorLogFile", "AccessLogFile", "InfoLogFile", "WebdavAccessLogFile", "MigrationLogFile"};
        String[] files = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = VKCSysParameterSerializer.retrieveValue("LOGGING", names[i]);
            new File(files[i]).getAbsoluteFile().getParentFile().mkdirs();
        }
        VKCLogManager.init(files[0], files[1], files[2], files[3], files[4]);
    }

    public static VKCUser[] getActiveUsers() {
        return (VKCUser[]) activeUsers.values().toArray(new VKCUser[0]);
    }

    /**
     * @return the scheme, host and port the application is reached at, e.g. http://localhost:8080
     */
    public static String getRootURL() {
        return properties.getProperty("vkc.rootURL");
    }

    public static String getContextPath() {
        return properties.getProperty("vkc.contextPath", "");
    }

    public static String getWebApplicationDir() {
        return webApplicationDir;
    }

    /**
     * @return the properties read from WEB-INF/vkc.properties.
     */
    public static Properties getProperties() {
        return properties;
    }

    public static Scheduler scheduler = null;

    /**
     * The store of the document contents.
     */
    public static DocumentStore archive = null;

    public static Classifier classifier = null;

    /**
     * Starts the scheduler (once per JVM, daemon threads), opens the document store and the search
     * index in the directories vkc.archiveDir and vkc.searchIndexDir name; Search.init schedules its
     * jobs.
     */
    private static void initSearch() throws Exception {
        if (scheduler == null || scheduler.isShutdown()) {
            Properties quartz = new Properties();
            quartz.setProperty("org.quartz.scheduler.instanceName", "VKCScheduler");
            quartz.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
            quartz.setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
            quartz.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
            quartz.setProperty("org.quartz.threadPool.threadCount", "3");
            quartz.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
            quartz.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
            scheduler = new StdSchedulerFactory(quartz).getScheduler();
            scheduler.start();
        }
        archive = new DocumentStore(properties.getProperty("vkc.archiveDir"));
        classifier = new Classifier();
        Search.init(properties.getProperty("vkc.searchIndexDir"), false);
    }

    /**
     * @return the value of the system parameter, defaultValue when it is missing, empty or
     *         cannot be read.
     */
    public static String getSysParameterValue(String context, String name, String defaultValue) {
        try {
            return VKCSysParameterSerializer.retrieveValue(context, name, defaultValue);
        } catch (DBException e) {
            return defaultValue;
        }
    }

    /**
     * The directory of the application's working files, e.g. mail attachments (vkc.rootPath).
     */
    public static String VKC_ROOT_PATH = null;

    /**
     * Sends the mails about new documents; UserDocMailsPopulator wakes it.
     */
    public static DocPublishNotification docPublishMail = null;

    /**
     * Starts the mail threads, once per JVM: the publish notification, the expired and deleted
     * document notifications at the MAIL times ExpiredMailingTime and DeleteMailingTime, and the
     * populator that turns new documents into mails.
     */
    private static void initMail() throws DBException {
        VKC_ROOT_PATH = new File(properties.getProperty("vkc.rootPath", webApplicationDir)).getAbsolutePath();
        if (docPublishMail != null) {
            return;
        }
        docPublishMail = new DocPublishNotification();
        docPublishMail.start();
        new DocExpiredNotification(VKCSysParameterSerializer.retrieveValue("MAIL", "ExpiredMailingTime", "01:00:00")).start();
        new DocDeleteNotification(VKCSysParameterSerializer.retrieveValue("MAIL", "DeleteMailingTime", "01:30:00")).start();
        UserDocMailsPopulator.getInstance().start();
    }

    /**
     * @return true when deleted documents go to the trash category (TRASH/EnableTrash 1)
     */
    public static boolean isTrashEnabled() throws DBException {
        return VKCSysParameterSerializer.retrieveIntValue("TRASH", "EnableTrash", 0) == 1;
    }

    /**
     * @return the category of TRASH/TrashCategoryId
     */
    public static VKCCategory getTrashCategory() throws DBException {
        return VKCCategorySerializer.retrieveCategory(new Integer(VKCSysParameterSerializer.retrieveIntValue("TRASH", "TrashCategoryId", 0)));
    }

    /**
     * The system parameters the licence fixes, kept as VKCExternalUtils.init reads them.
     */
    private static HashMap permanentSystemParameters = new HashMap();

    /**
     * The tab views the licence allows, kept as VKCExternalUtils.init reads them.
     */
    private static HashMap permanentTabViews = new HashMap();

    public static void setPermanentSystemParameters(HashMap systemParameters) {
        permanentSystemParameters = systemParameters;
    }

    public static void setPermanentTabViews(HashMap tabViews) {
        permanentTabViews = tabViews;
    }
}
