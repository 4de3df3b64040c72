/*
 * Handles user login and per-user data. It checks a login against the stored account: first a cap
 * on active users, then that the account exists, is past its valid-from time and is enabled, and
 * finally the password. A wrong password raises a mismatch counter and can push the valid-from
 * time forward, which locks the account until then. It also renders lock-notification mails from
 * templates and counts a user's published documents and created categories over one JDBC
 * connection.
 */
package vkc.db.helper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import vkc.db.entities.VKCCategory;
import vkc.db.entities.VKCDocument;
import vkc.db.entities.VKCUser;
import vkc.db.serializer.VKCSysParameterSerializer;
import vkc.db.serializer.VKCUserSerializer;
import vkc.exception.DBException;
import vkc.exception.DisabledUserAccountException;
import vkc.exception.MaxAllowedUsersExceededException;
import vkc.exception.PasswordMismatchException;
import vkc.exception.UnknownUserException;
import vkc.exception.UserAccountNotEnabledException;
import vkc.misc.MailUtils;
import vkc.misc.TemplateParser;
import vkc.misc.VKCLogManager;
import vkc.util.DateUtils;
import vkc.util.ServletUtils;
import vkc.util.VKCCoder;
import vkc.util.VKCStringUtils;
import vkc.view.WebShare;
import vkc.view.bean.ResourceInfo;
import vkc.view.bean.UserStatistics;

public class UserHelper {
	
	/**
	 * Checks run in a fixed order, and each failure throws its own exception. On success it
	 * returns the stored user with the given cleartext password attached and the mismatch counter
	 * reset to zero.
	 */
	public static VKCUser authenticate(String username, 
			String password, HttpServletRequest r) throws
			UnknownUserException,DisabledUserAccountException,
			PasswordMismatchException, 
			UnsupportedEncodingException, NoSuchAlgorithmException, 
			DBException, MaxAllowedUsersExceededException, UserAccountNotEnabledException {
        
        // refuse the login if the configured maximum of active users is reached
		int maxAllowedUsers = VKCSysParameterSerializer.retrieveIntValue("LOGIN", "MaxAllowedUsers", 0);
		int activeUsersCount = WebShare.getActiveUsers().length;
		// The default of 0 turns the cap off. With a cap of 5 and 5 active users, the next login
		// is refused before the account is even looked up.
		if (maxAllowedUsers > 0 && activeUsersCount >= maxAllowedUsers) {
			throw new MaxAllowedUsersExceededException("The maximum number of allowed users in VKC exceeded");
		}
		
		VKCUser user = VKCUserSerializer.retrieveUser(username);
		
		if (user == null) {
			throw new UnknownUserException(username + " is unknown!");
		}
		
		// if user is registered but the account is not yet enabled to login then throw exception
		if (user.getValidFrom() != null) {
			// A future valid-from time is how a lock or a not-yet-enabled account shows up. The
			// exception carries that time's text up to its first period.
			if (user.getValidFrom().after(new Date())) {
				String zeitPunkt = user.getValidFrom().toString();
				throw new UserAccountNotEnabledException(zeitPunkt.substring(0, zeitPunkt.indexOf('.')));
			}
		}		
		
		if (!user.isUserValid()) {
			throw new DisabledUserAccountException("Account of "+
					username+" is disabled!");
		}
		
		// The digest input is the username joined to the password in ISO-8859-1. The Base64 result
		// must be built the same way as the stored value, so equal passwords of different users
		// hash differently.
		byte[] md5Bytes = (username + password).getBytes("ISO-8859-1");
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.reset();
		digest.update(md5Bytes);
		byte[] fingerPrint = digest.digest();

		fingerPrint = VKCCoder.base64Encode(fingerPrint);

		String md5Password = new String(fingerPrint, "ISO-8859-1");		

		// The stored value is trimmed first, so trailing blanks from the column do not cause a
		// mismatch.
		if (!md5Password.equals(user.getPassword().trim())) {
			// The flag defaults to 1, so locking is on unless it is set to 0.
			if (VKCSysParameterSerializer.retrieveIntValue("LOGIN", "UserLockEnabled", 1) != 0) {
				// The new count is the stored count plus one and is saved before the lock time is
				// computed.
				int count = user.getPwdMismatchCount().intValue()+1;
				VKCSysParameterSerializer.retrieveIntValue("LOGIN", "MaxPwdMismatchCount", 0);
				long cms = System.currentTimeMillis();
				// lock the account for count^3 * 10 seconds
				VKCUserSerializer.setUserPwdMismatchCount(user.getUserId(), new Integer(count));
				// The lock lasts count cubed times 10 seconds: 1 mismatch gives 10 s, 2 give 80 s
				// and 3 give 270 s. The in-memory user is updated too, so the message below reads
				// the new time.
				VKCUserSerializer.setUserValidFrom(user.getUserId(), new Timestamp(cms + count*count*count*10*1000));
				user.setValidFrom(new Timestamp(cms + count*count*count*10*1000));
			}
			// When locking is off, "." is cut at index 0 and the exception message is empty.
			String zeitPunkt = ".";
			if (VKCSysParameterSerializer.retrieveIntValue("LOGIN", "UserLockEnabled", 1) != 0) {
				zeitPunkt = user.getValidFrom().toString();
			}
			throw new PasswordMismatchException(zeitPunkt.substring(0, zeitPunkt.indexOf('.')));
		}

		//store cleartext password to user
		user.setClearPassword(password);
		
		// reset mismatch counter
		user.setPwdMismatchCount(new Integer(0));
		// The counter is reset in the database only after the password has matched.
		VKCUserSerializer.setUserPwdMismatchCount(user.getUserId(), new Integer(0));

		return user;
	}
	
	
	/**
	 * Builds and sends a lock notification, and logs any failure instead of throwing it. A type of
	 * "permanently" or "temporarily" picks the template pair; any other type leaves both paths
	 * empty.
	 */
	private static void sendUserLockMail(String type, VKCUser user, Timestamp loginAttempt) {
		try {
			String senderAddr = VKCSysParameterSerializer.retrieveValue("MAIL", "AdminEmail", ""); 
			String smtpServer = VKCSysParameterSerializer.retrieveValue("MAIL", "MailServer", ""); 
			String smtpUsername = VKCSysParameterSerializer.retrieveValue("MAIL", "MailUsername", ""); 
			String smtpPassword = VKCSysParameterSerializer.retrieveValue("MAIL", "MailPassword", ""); 
			String vkc_rootURL = WebShare.getRootURL() + WebShare.getContextPath();  
			String subject = WebShare.resources.getMessage(user.getLanguage().getLocale(), "vkc.lockuser");
			String recepient = VKCStringUtils.decodeXmlEntities(user.getEmail());
		
			TemplateParser asciiTemplate = TemplateParser.getTemplateParser();
			TemplateParser htmlTemplate = TemplateParser.getTemplateParser();
		
			// Both templates share one context, so the plain and HTML bodies see the same data.
			HashMap context = new HashMap();
			context.put("adminEmail", senderAddr);
			context.put("homepage", vkc_rootURL);
			context.put("lockuser", user);
			context.put("fullname", VKCStringUtils.filterUnicodeChars(user.getFirstname() + " " + user.getLastname()));
			context.put("loginAttempt", loginAttempt);
			context.put("dateutils", new DateUtils());
			context.put("resources", new ResourceInfo(WebShare.resources, user.getLanguage().getLocale()));
			context.put("vkcstringutils", new VKCStringUtils());
			context.put("template", user.getTemplate().getName());
			
			asciiTemplate.setContextData(context);
			htmlTemplate.setContextData(context);
		
			String asciiText = "";
			String htmlText = "";
		
			String asciiPath = "";
			String htmlPath = "";
			if ("permanently".equals(type)) {
				asciiPath = "templates/${template.name}/velocitytemplates/mail/lockuser_permanently_notification.plain";
				htmlPath = "templates/${template.name}/velocitytemplates/mail/lockuser_permanently_notification.html";
			} else if ("temporarily".equals(type)) {
				asciiPath = "templates/${template.name}/velocitytemplates/mail/lockuser_temporarily_notification.plain";
				htmlPath = "templates/${template.name}/velocitytemplates/mail/lockuser_temporarily_notification.html";
			}
			// The placeholders in each path are filled in through ServletUtils.replacePathVars
			// with this user before the template is rendered.
			asciiText = asciiTemplate.createString(ServletUtils.replacePathVars(asciiPath, user));
			htmlText = htmlTemplate.createString(ServletUtils.replacePathVars(htmlPath, user));

			MailUtils m = new MailUtils(user);
			// Users with HTML notification get both bodies plus the logo; everyone else gets only
			// the plain text.
			if (user.isEnableHtmlNotification()) {
				m.sendSMTPMailWithVKCLogo(senderAddr, recepient, 
						subject, asciiText, htmlText,
						null, null, smtpServer, smtpUsername, smtpPassword);
			} else {
				m.sendSMTPMail(senderAddr, recepient, 
						subject, asciiText, null,
						null, null, smtpServer, smtpUsername, smtpPassword);
			}

		} catch (Exception e){
			VKCLogManager.errorLog(UserHelper.class,"1",
					" - email sending failes: "+e.getMessage(),e);
		}
	}

	
	/**
	 *	Returns a UserStatistics object collecting statistical data about
	 *	a user in the VKC.
	 * 
	 *	@exception DBException
	 *	Thrown if an exception occurs.
	 *
	 */
	public static final UserStatistics getUserStatistics(Integer userId) throws DBException
	{
		Connection c = null;
		
		try
		{
			// This overload owns the connection and closes it in finally, even when the inner call
			// throws. Errors are printed and then wrapped a second time as DBException.
			c = WebShare.database.getConnection();
			return getUserStatistics(userId, c);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DBException(e);
		}
		finally
		{
			DBHelper.close(c);
		}
	}


	/**
	 *	Returns a UserStatistics object collecting statistical data about
	 *	a user in the VKC.
	 * 
	 *	@exception DBException
	 *	Thrown if an exception occurs.
	 *
	 */
	public static final UserStatistics getUserStatistics(Integer userId, Connection c) throws DBException
	{
		// The caller owns the connection. Only the result sets and statements opened here are
		// closed.
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
        
		ResultSet rs1 = null;
		ResultSet rs2 = null;
        
		String sql;
		UserStatistics statistics = new UserStatistics();
        statistics.setUserId(userId);
        
		try
		{ 
			// count published documents
			sql = 
				"SELECT COUNT(publisherId) AS COUNT_PUB_DOCS "  +
				"  FROM documents " +
				" WHERE publisherId = ? " +
				"   AND documents.flag = " + VKCDocument.FLAG_PUBLISHED;
			// The flag constant is concatenated into the SQL, while the user id is bound as a
			// parameter.
			stmt1 = c.prepareStatement(sql);
            stmt1.setInt(1, userId.intValue());
			rs1 = stmt1.executeQuery();
            // A COUNT query always returns one row, so next() is called without a check. A user
            // with no documents gets 0.
            rs1.next();
            statistics.setNumPublishedDocuments(rs1.getInt("COUNT_PUB_DOCS"));
            
            // count created categories
			sql = 
				"SELECT COUNT(creatorId) AS COUNT_CREATED_CATS "  +
				"  FROM categories " +
				" WHERE creatorId = ? " +
				"   AND (categories.flag = " + VKCCategory.FLAG_CREATED + " OR categories.flag = " + VKCCategory.FLAG_ACTIVE + ")";
			// Categories count when their flag is either created or active.
			stmt2 = c.prepareStatement(sql);
            stmt2.setInt(1, userId.intValue());
			rs2 = stmt2.executeQuery();
            rs2.next();
            statistics.setNumCreatedCategories(rs2.getInt("COUNT_CREATED_CATS"));
            
			return statistics;
		}
		catch (Exception e)
		{
			// Any failure, including a SQL error from either query, comes out as DBException.
			throw new DBException(e);
		}
		finally
		{
			DBHelper.close(rs1);
			DBHelper.close(rs2);
			DBHelper.close(stmt1);
			DBHelper.close(stmt2);
		}    
	}
	
}
