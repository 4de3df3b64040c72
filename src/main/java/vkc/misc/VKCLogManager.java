package vkc.misc;

import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import vkc.db.entities.VKCUser;
import vkc.db.serializer.VKCSysParameterSerializer;
import vkc.exception.DBException;
import vkc.util.ServletUtils;

/**
 * Static facade over java.util.logging. Until init() succeeds, error, info and migration entries
 * go to the console and access and webdav entries are dropped. After that, everything is gated by
 * enableLogging.
 */
public final class VKCLogManager
{
    //Logger 
    private static java.util.logging.Logger errorLogger  =  java.util.logging.Logger.getLogger( "errorLogger");
    private static java.util.logging.Logger accessLogger =  java.util.logging.Logger.getLogger("accessLogger");
    private static java.util.logging.Logger infoLogger   =  java.util.logging.Logger.getLogger( "infoLogger");
    private static java.util.logging.Logger consoleLogger =  java.util.logging.Logger.getLogger("console");
    private static java.util.logging.Logger webdavAccessLogger = java.util.logging.Logger.getLogger("webdavAccessLogger");
    private static java.util.logging.Logger migrationLogger = java.util.logging.Logger.getLogger("migrationLogger");

    //Properties
    private static boolean inited = false;
    /**
     * Read only when init() creates the FileHandlers, so setMaxLogFileSize and the other limit
     * setters must be called before init(). 1024 * 1024 is 1,048,576 bytes per file.
     */
    private static int maxLogFileSize  = 1024 * 1024;
    private static int maxLogFileCount = 1;
    private static int maxWebdavLogFileSize  = 1024 * 1024;
    private static boolean logToConsole = false;
    /**
     * Defaults to off: after a successful init() no entry is written until setEnableLogging(true)
     * is called. The console fallback before init ignores this flag.
     */
    private static boolean enableLogging = false;
    private static VKCFormatter formatter;

    private static FileHandler errorFileHandler      = null;
    private static FileHandler accessFileHandler      = null;
    private static FileHandler infoFileHandler        = null;
    private static FileHandler migrationFileHandler   = null;
    private static ConsoleHandler consoleHandler = new ConsoleHandler();
    
    private static FileHandler webdavAccessFileHandler = null;

    // Configures the console logger, which is used until init() has succeeded
    static {
    	formatter = new VKCFormatter();
        consoleHandler.setFormatter(formatter);
        consoleHandler.setLevel(Level.ALL);
        consoleLogger.setUseParentHandlers(false);
        consoleLogger.addHandler(consoleHandler);
    }

    private VKCLogManager() {

    	
    }
    
    /**
     * Builds the five file names from one prefix and suffix, e.g. "logs/app_" and ".log" give
     * "logs/app_error.log", "logs/app_access.log" and so on.
     */
    public static void init(String baseFilename,String postfix){
    	init(baseFilename + "error" + postfix
       				, baseFilename + "access" + postfix
       				, baseFilename + "info" + postfix
       				, baseFilename + "webdav_access" + postfix
       				, baseFilename + "migration" + postfix
       				);
    }
    
    public static void init(String errorLogFile  
    						,String accessLogFile
    						,String infoLogFile
    						,String webdavAccessLogFile
    						,String migrationLogFile
                            )
    {
    	// A second call is ignored while initialised; close() resets the flag so init() can run
    	// again.
    	if (inited) return;
        System.out.println("Logging enabled: "   + enableLogging);
        System.out.println("logger.maxLogFileCount = " + maxLogFileCount);
        System.out.println("logger.maxLogFileSize = "  + maxLogFileSize);
        System.out.println("logger.maxWebdavLogFileSize = "  + maxWebdavLogFileSize);
        System.out.println("logger.errorLogFile  = " + errorLogFile);
        System.out.println("logger.accessLogFile  = " + accessLogFile);
        System.out.println("logger.infoLogFile  = " + infoLogFile);
        System.out.println("logger.webdavAccessLogFile  = " + webdavAccessLogFile);
        System.out.println("logger.migrationsLogFile  = " + migrationLogFile);
		// If any FileHandler cannot be created, the exception is printed and inited stays false.
		// Handlers attached before the failure remain on their loggers.
		try {
			// infoLogger
			//
			infoFileHandler = new FileHandler(infoLogFile,
					maxLogFileSize, maxLogFileCount, true);
			infoFileHandler.setFormatter(formatter);
			infoFileHandler.setLevel(Level.ALL);
			infoLogger.setUseParentHandlers(false);
			infoLogger.addHandler(infoFileHandler);

			// errorLogger
			//
			errorFileHandler = new FileHandler(errorLogFile,
					maxLogFileSize, maxLogFileCount, true);
			errorFileHandler.setFormatter(formatter);
			errorFileHandler.setLevel(Level.ALL);
			errorLogger.setUseParentHandlers(false);
			errorLogger.addHandler(errorFileHandler);

			// accessLogger
			//
			accessFileHandler = new FileHandler(accessLogFile,
					maxLogFileSize, maxLogFileCount, true);
			// The access log formats from the record's parameter array, not from a message, so it
			// gets its own formatter.
			accessFileHandler.setFormatter(new VKCApacheFormatter());
			accessLogger.setUseParentHandlers(false);
			accessLogger.addHandler(accessFileHandler);

			// webdavAccessLogger
			webdavAccessFileHandler = new FileHandler(webdavAccessLogFile,
					maxWebdavLogFileSize, maxLogFileCount, true);
			webdavAccessFileHandler.setFormatter(new VKCWebDavFormatter());
			webdavAccessLogger.setUseParentHandlers(false);
			webdavAccessLogger.addHandler(webdavAccessFileHandler);

			// migrationsLogger
			//
			migrationFileHandler = new FileHandler(migrationLogFile,
					maxLogFileSize, maxLogFileCount, true);
			migrationFileHandler.setFormatter(formatter);
			migrationFileHandler.setLevel(Level.ALL);
			migrationLogger.setUseParentHandlers(false);
			migrationLogger.addHandler(migrationFileHandler);
			
			// Set only after all five handlers are attached, so a partial setup never counts as
			// initialised.
			inited = true;
			
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}

	}
    
	/**
	 * Adds an entry to the error log
	 * 
	 * @param source
	 *            the object from which the method is called
	 * @param sourceNumber
	 *            the line number from which the method is called
	 * @param msg
	 *            an error message
	 */
	public static void errorLog(Object source, String sourceNumber, String msg) {
		// source may be an instance or a Class object; a null source logs with an empty class
		// name.
		String sourceClass = "";
		if (source != null) {
			if (source instanceof Class)
				sourceClass = ((Class) source).getName();
			else
				sourceClass = source.getClass().getName();
		}
		errorLog(sourceClass, sourceNumber, msg);
	}
    
    /**
     * Adds an entry to the error log
     *
     * @param sourceClass the calling class
     * @param sourceNumber e.g. line-number or a empty string
     * @param msg an error message
     */
    public static void errorLog(String sourceClass, String sourceNumber, String msg)
    {
    	// Before init the message goes to the console regardless of enableLogging, so startup
    	// errors stay visible.
    	if ( ! inited ) {
    		consoleLogger.logp(Level.SEVERE, sourceClass, sourceNumber, msg);
    		return;
    	}
        if (!enableLogging) return;
        errorLogger.logp(Level.SEVERE, sourceClass, sourceNumber, msg);
        // After init, logToConsole adds a console copy on top of the file entry.
        if ( logToConsole )
            consoleLogger.logp(Level.SEVERE, sourceClass, sourceNumber, msg);
    }  
    

    /**
     * Adds an entry and an exception to the error log
     *
     * @param source the object that called the method
     * @param sourceNumber e.g. line-number or a empty string
     * @param msg an error message
     * @param thrown the encountered exception
     */
	public static void errorLog(Object source, String sourceNumber,
			String msg, Throwable thrown) {

		String sourceClass = "";
		if (source != null) {
			if (source instanceof Class)
				sourceClass = ((Class) source).getName();
			else
				sourceClass = source.getClass().getName();
		}

		errorLog(sourceClass, sourceNumber, msg, thrown);
	}
    
 	/**
	 * Adds an entry and an exception to the error log
	 * 
	 * @param sourceClass
	 *            the calling class
	 * @param sourceNumber
	 *            e.g. line-number or a empty string
	 * @param msg
	 *            an error message
	 * @param thrown
	 *            the encountered exception
	 */
    public static void errorLog(String sourceClass, String sourceNumber,
			String msg, Throwable thrown) {
    	if ( ! inited ) {
    		consoleLogger.logp(Level.SEVERE, sourceClass, sourceNumber, msg,thrown);
    		return;
    	}
        if (!enableLogging) return;
        errorLogger.logp(Level.SEVERE, sourceClass, sourceNumber, msg, thrown);
        if ( logToConsole )
            consoleLogger.logp(Level.SEVERE, sourceClass, sourceNumber, msg, thrown);
    }
    
    /**
     * Adds an entry to the access log
     *
     * @param remotehost
     * @param ident
     * @param auth
     * @param request
     * @param status
     * @param bytes
     */
    public static void accessLog(String remotehost, String ident,
                                 String auth, String request, int status,
                                 long bytes
                                )
    {
   	 // Access entries before init are dropped, not sent to the console.
   	 if ( ! inited ) {
   		 return;
   	 }
     if (!enableLogging) return;
     
    	 try {
    		 // A missing parameter defaults to 1, so the access log stays on unless explicitly set
    		 // to 0. If the lookup throws, the error is logged and the entry is still written with
    		 // auth unchanged.
    		 if (VKCSysParameterSerializer.retrieveIntValue("LOGGING", "enableAccessLog",1) == 0) 
    			 return ;
    		 if (VKCSysParameterSerializer.retrieveIntValue("LOGGING", "anonymizeAccessLog", 0) == 1) 
    			 auth = null;
    	 } catch(DBException e) {
    		 errorLog(VKCLogManager.class,"", "Exception while retrieving LOGGING-Sysparams", e);
    	 }
    	 // The request is always wrapped as a GET line, e.g. "/x" becomes "\"GET /x HTTP/1.1\"",
    	 // whatever the real method. "date" is a marker slot for the formatter, and a null auth
    	 // stays null.
    	 String[] params = new String[] {remotehost, ident, auth, "date", "\"GET " + request + " HTTP/1.1\"", String.valueOf(status), String.valueOf(bytes) };
    	 // The message is null; only the parameter array carries the entry.
    	 accessLogger.log(Level.INFO,null,params);
        
    }

    /**
     * Adds an entry to the info log
     *
     *
     * @param source (usually "this")
     * @param msg the message
     */
    public static void infoLog(Object source,String msg)
    {
		String sourceClass = "";
		if (source != null) {
			if (source instanceof Class)
				sourceClass = ((Class) source).getName();
			else
				sourceClass = source.getClass().getName();
		}
		infoLog(sourceClass,msg);
    }
    
    /**
     * Adds an entry to the info log
     *
     * @param sourceClass the calling class
     * @param msg the message
     */
    public static void infoLog(String sourceClass, String msg)
    {
    	if ( ! inited ) {
    		consoleLogger.logp(Level.INFO, sourceClass, "", msg);
    		return;
    	}
    	if (!enableLogging) return;
        infoLogger.logp(Level.INFO, sourceClass, "", msg);
        if ( logToConsole )
            consoleLogger.logp(Level.INFO, sourceClass, "", msg);
    }
    
    
    /**
     * Adds an entry to the webdav access log
     *
     * @param request the webdav request
     * @param methodeName the name of the webdav method
     */
    public static void webdavAccessLog( HttpServletRequest request, String methodeName) {
    	if ( ! inited ) {
        	return;
        }
    	if (!enableLogging) return;
        try {
   		 // A missing parameter defaults to 1, i.e. enabled. On a lookup error the entry is still
   		 // written.
   		 if (VKCSysParameterSerializer.retrieveIntValue("LOGGING", "EnableWebdavAccessLog",1) == 0) 
   			 return;
        } catch(DBException e) {
        	errorLog(VKCLogManager.class,"", "Exception while retrieving LOGGING-Sysparams", e);
        }
        VKCUser user = ServletUtils.getUser(request);
        // Order matters to VKCWebDavFormatter: host, user, timestamp marker, separator, user
        // agent, separator, method. A missing user or user-agent header is printed as "-".
        String[] params = new String[] {request.getRemoteHost(), ( user == null ? null : user.getUser()), "date", " - ", request.getHeader("user-agent"), " - ", methodeName };
        webdavAccessLogger.log(Level.INFO,null,params);
    }
        
    /**
     * Adds an entry to the migration log
     *
     *
     * @param source (usually "this")
     * @param msg the message
     */
    public static void migrationLog(Object source,String msg)
    {
		String sourceClass = "";
		if (source != null) {
			if (source instanceof Class)
				sourceClass = ((Class) source).getName();
			else
				sourceClass = source.getClass().getName();
		}
		migrationLog(sourceClass,msg);
    }
    
    /**
     * Adds an entry to the migration log
     *
     * @param sourceClass
     * @param msg
     */
    public static void migrationLog(String sourceClass, String msg)
    {
    	if ( ! inited ) {
    		consoleLogger.logp(Level.INFO, sourceClass, "", msg);
    		return;
    	}
    	if (!enableLogging) return;
        migrationLogger.logp(Level.INFO, sourceClass, "", msg);
        if ( logToConsole )
            consoleLogger.logp(Level.INFO, sourceClass, "", msg);
    }
    
    /**
     * Writes a debug message to the console
     *
     *
     * @param source (usually "this")
     * @param msg the message
     */
    public static void debug(Object source,String msg)
    {
		// Always writes to the console, whatever inited, enableLogging or logToConsole are set to.
		String sourceClass = "";
		if (source != null) {
			if (source instanceof Class)
				sourceClass = ((Class) source).getName();
			else
				sourceClass = source.getClass().getName();
		}
		consoleLogger.logp(Level.INFO,sourceClass,"",msg);
    }

    /**
     * Sets the format of timestamps.
     *
     * @param format the format (see java.text.SimpleDateFormat)
     */
    public static void setTimestampFormat(String format)
    {	
    	// Null or blank formats are ignored and the previous format stays. The formatter is shared
    	// by the console, info, error and migration handlers.
    	if ( format != null && format.trim().length() != 0 )
    		formatter.setTimeStampFormat(format);
        
    }
    
    /**
     * If set to true, messages will be logged to the console as well as the
     * logfile
     *
     * @param b  (true or false)
     */
     public static void setLogToConsole(boolean b)
     {
    	 logToConsole = b;
     }

     /**
      * Sets the maximum number of log files
      *
      * @param i The number to set
      */
      public  static void setMaxLogFileCount(int i)
      {
    	  maxLogFileCount = i;
      }

      /**
       * Sets the maximum size of a log file
       *
       * @param i the maximum size
       */
       public static void setMaxLogFileSize(int i)
       {
    	   maxLogFileSize = i;
       }
       
       /**
        * Sets the maximum size of a webdav access log file
        *
        * @param i the maximum size
        */
        public static void setMaxWebdavLogFileSize(int i)
        {
        	maxWebdavLogFileSize = i;
        }

        /**
         * Enables or disable logging
         *
         * @param enable true or false
         */
         public static void setEnableLogging(boolean enable)
         {
        	 enableLogging = enable;
         }

         /**
          * Returns true if logging is enabled, false otherwise
          *
          * @return
          */
          public static boolean getEnableLogging()
          {
              return enableLogging;
          }
          
        /**
         * Returns false if any step throws, e.g. when init() never succeeded and a handler is
         * null; handlers after that point stay open. The finally block clears inited in every
         * case and gives the console logger its handler back, as it carries the entries again.
         */
        public static boolean close() {
            try {
                errorFileHandler.flush();
                errorFileHandler.close();
                errorLogger.removeHandler(errorFileHandler);
                
                infoFileHandler.flush();
                infoFileHandler.close();
                infoLogger.removeHandler(infoFileHandler);
                
                accessFileHandler.flush();
                accessFileHandler.close();
                accessLogger.removeHandler(accessFileHandler);
                
                webdavAccessFileHandler.flush();
                webdavAccessFileHandler.close();
                webdavAccessLogger.removeHandler(webdavAccessFileHandler);
                
                consoleHandler.flush();
                consoleHandler.close();
                consoleLogger.removeHandler(consoleHandler);
                
                migrationFileHandler.flush();
                migrationFileHandler.close();
                migrationLogger.removeHandler(migrationFileHandler);
                
                
                
            } catch (Exception e) {
             	e.printStackTrace();
            	return false;
            } finally {
            	inited = false;
            	if (consoleLogger.getHandlers().length == 0) consoleLogger.addHandler(consoleHandler);
            }
            return true;
        }

         
}
