/*
 * Builds and manages a queue of per-user document notification mails kept in the USERDOCMAILS
 * table. For one document, recipients come from five sources in turn: registrations on any version
 * of the document, on its category, on ancestor categories that include subcategories, registered
 * search queries that match it, and registrations on related documents at or under a score
 * threshold. Each recipient must pass the same permission, validity, messaging and view checks,
 * and the publisher is always left out. One pending row is then inserted per recipient, timed
 * after that user's previous mail. The other methods read the queue back, mark rows sent
 * (processed 1) or invalid (processed 2), delete rows, and list long-expired documents.
 */
package vkc.messenger.mail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.lucene.search.Hits;
import org.apache.lucene.search.Sort;

import vkc.db.entities.VKCCategory;
import vkc.db.entities.VKCDocument;
import vkc.db.entities.VKCSearchQuery;
import vkc.db.entities.VKCUser;
import vkc.db.entities.VKCUserDocMail;
import vkc.db.helper.DBHelper;
import vkc.db.serializer.VKCAclSerializer;
import vkc.db.serializer.VKCCategorySerializer;
import vkc.db.serializer.VKCDocumentSerializer;
import vkc.db.serializer.VKCSysParameterSerializer;
import vkc.db.serializer.VKCUserRegSearchQuerySerializer;
import vkc.db.serializer.VKCUserSerializer;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.search.Search;
import vkc.security.PermissionManager;
import vkc.security.VKCAcl;
import vkc.util.CategoryUtils;
import vkc.util.DateUtils;
import vkc.view.PageId;
import vkc.view.WebShare;
import vkc.view.bean.UserInfo;

public class MailManager
{
	/**
	 * Lazily created shared instance handed out by getMailManager.
	 */
	private static MailManager manager = null;

	public static synchronized MailManager getMailManager()
	{
		if (manager == null)
		{
			manager = new MailManager();
		}
		return manager;
	}

	/**
	 * Opens its own connection, delegates, and commits once, so every inserted row lands together
	 * or, on any failure, all are rolled back and the error is rethrown as DBException. Being
	 * synchronized, calls on the same instance cannot interleave their existing-row checks and
	 * inserts.
	 */
	public synchronized int populateUserDocMails(VKCDocument doc) throws DBException
	{
		Connection conn = null;

		try
		{
			conn = WebShare.database.getConnection();
			int count = populateUserDocMails(conn, doc);
			conn.commit();
			return count;
		}
		catch (Exception e)
		{
			DBHelper.rollBack(conn);
			VKCLogManager.errorLog(this, "", e.getMessage(), e);
			throw new DBException(e);
		}
		finally
		{
			DBHelper.close(conn);
		}
	}

	private int populateUserDocMails(Connection conn, VKCDocument doc) throws Exception
	{
		// Without a category there is no ACL or category hierarchy to find recipients by, so
		// nothing is queued.
		if (doc.getCategoryId() == null)
		{
			return 0;
		}
		HashMap userId_userDocMailInfo = retrieveUserForMailing(conn, doc);
		if (userId_userDocMailInfo == null)
		{
			return 0;
		}
		PreparedStatement pStmt = null;
		PreparedStatement existingStmt = null;
		PreparedStatement lastSentStmt = null;
		Integer userId = null;
		int userDocMailCount = 0;
		try
		{
			pStmt = conn.prepareStatement("INSERT INTO USERDOCMAILS (UDMID, USERID, DOCUMENTID"
					+ ", SENDON, PROCESSED, RELDOCID, QUERYID, SUBJECTFORNOTIFICATION) VALUES (?,?,?,?,?,?,?,?)");
			// Matches rows in any processed state, so a document already sent or marked invalid
			// for a user is never queued for that user again.
			existingStmt = conn.prepareStatement("SELECT userId FROM userdocmails WHERE userId = ? AND documentId = ?");
			// Skips invalid rows (processed 2) and sorts newest send time first; only the first
			// row is read, to time the new mail.
			lastSentStmt = conn.prepareStatement(
					"SELECT userId, sendon, processed, wassendat FROM userdocmails WHERE userId = ? " + "AND processed < 2 ORDER BY sendon DESC");
			ResultSet rs = null;
			Iterator kitr = userId_userDocMailInfo.keySet().iterator();
			while (kitr.hasNext())
			{
				userId = (Integer) kitr.next();
				existingStmt.setInt(1, userId.intValue());
				existingStmt.setInt(2, doc.getDocumentId());
				rs = existingStmt.executeQuery();
				if (rs.next())
				{
					DBHelper.close(rs);
					continue; // a mail for this document is already queued for the user, so skip him
				}
				DBHelper.close(rs);

				lastSentStmt.setInt(1, userId.intValue());
				rs = lastSentStmt.executeQuery();
				Timestamp sendOn = null;
				// Example: the last row is processed 1 with wassendat 10:00 and the user's
				// interval is 30, so sendOn becomes 10:30. If the last row is still pending, the
				// new mail gets that same sendon.
				if (!rs.next())
				{ // it was never sent to this user before, so put a new one to the queue
					sendOn = new Timestamp(System.currentTimeMillis());
				}
				else
				{ // last item to this user was handled -->
					// append to the queue
					if (rs.getInt("processed") == 1)
					{
						// last was processed --> add messageinterval to the sending time
						UserInfo user = VKCUserSerializer.retrieveUserInfo(userId, conn);
						// The interval is multiplied by 60000 ms, so it is counted in minutes; for
						// instance 15 adds 900000 ms.
						sendOn = new Timestamp(rs.getTimestamp("wassendat").getTime()
								+ (60000 * user.getMessagingInterval().longValue()));
					}
					else
					{
						// just append to the queue
						sendOn = new Timestamp(rs.getTimestamp("sendon").getTime());
					}
				}
				DBHelper.close(rs);
				UserDocMailInfo udmi = (UserDocMailInfo) userId_userDocMailInfo.get(userId);
				// The id comes from DBHelper.getNewId on this same uncommitted connection, once
				// per inserted row.
				pStmt.setInt(1, DBHelper.getNewId(conn, "USERDOCMAILS", "UDMID"));
				pStmt.setInt(2, userId.intValue());
				pStmt.setInt(3, doc.getDocumentId());
				pStmt.setTimestamp(4, sendOn);
				// Processed 0 marks the row as pending; setUserDocMailProcessed and
				// setUserDocMailInvalid move it to 1 or 2.
				pStmt.setInt(5, 0);

				// Absent ids are stored as SQL NULL, which getUserDocMails detects with wasNull to
				// decide whether to load the related document or query.
				if (udmi.relDocId != null)
					pStmt.setInt(6, udmi.relDocId.intValue());
				else
					pStmt.setNull(6, Types.INTEGER);

				if (udmi.relQueryId != null)
					pStmt.setInt(7, udmi.relQueryId.intValue());
				else
					pStmt.setNull(7, Types.INTEGER);
				pStmt.setString(8, udmi.subject);

				pStmt.execute();
				userDocMailCount++;
			}
		}
		catch (Exception e)
		{
			// The caller rolls back on this exception, so no partial set of rows is committed.
			throw new DBException(e);
		}
		finally
		{
			DBHelper.close(pStmt);
			DBHelper.close(existingStmt);
			DBHelper.close(lastSentStmt);
		}

		return userDocMailCount;
	}

	/**
	 * Returns a map from user id to UserDocMailInfo. In the three registration passes the first
	 * source to add a user wins. A matching search query replaces any earlier entry, while a
	 * related-document hit only sets relDocId on an existing entry.
	 */
	private HashMap retrieveUserForMailing(Connection conn, VKCDocument doc) throws Exception
	{
		PreparedStatement pStmt = null;
		PreparedStatement queryStmt = null;
		PreparedStatement relDocStmt = null;
		ResultSet rs = null;
		ResultSet ucrs = null;
		ResultSet rsLoop = null;
		ResultSet ukrs = null;
		HashMap userIdDocMailInfos = new HashMap();

		int publisherId = doc.getPublisherId();

		// A document in the trash category or any of its subcategories gets an empty map, so no
		// mails are queued.
		if (WebShare.isTrashEnabled())
		{
			HashSet trashCategoryIds = new HashSet(CategoryUtils.getAllSubCategoryIdsRecursiv(WebShare.getTrashCategory().getCategoryId()));
			trashCategoryIds.add(WebShare.getTrashCategory().getCategoryId());
			if (trashCategoryIds.contains(doc.getCategoryId()))
			{
				return userIdDocMailInfos;
			}
		}

		try
		{
			// The ACL of the document's own category decides read permission for every candidate,
			// whatever they registered on.
			VKCAcl acl = VKCAclSerializer.getAclByCategoryId(doc.getCategoryId(), conn);
			VKCCategory docCategory = VKCCategorySerializer.retrieveCategory(doc.getCategoryId(), conn);
			Integer rootProjectId = new Integer(VKCSysParameterSerializer.getProjectsRootCategoryId());
			Integer rootFunctionalId = new Integer(VKCSysParameterSerializer.getFunctionalViewsRootCategoryId());
			// Union of all categories under the project root and the functional-view root, used by
			// the view-restriction test.
			HashSet projectFunctionalIds = new HashSet(CategoryUtils.getAllSubCategoryIdsRecursiv(rootProjectId));
			projectFunctionalIds.addAll(CategoryUtils.getAllSubCategoryIdsRecursiv(rootFunctionalId));
			queryStmt = conn
					.prepareStatement("SELECT userId, subjectForNotification FROM userregistereddocuments WHERE documentId = ?");
			
			// A registration on any version of the document counts as a registration on this one.
			Collection allVersions = doc.getAllVersions();
			Iterator iterOfVersions = allVersions.iterator();
			while (iterOfVersions.hasNext())
			{
				VKCDocument preDoc = (VKCDocument) iterOfVersions.next();
				queryStmt.setInt(1, preDoc.getDocumentId());
				rsLoop = queryStmt.executeQuery();
				while (rsLoop.next())
				{
					Integer userId = new Integer(rsLoop.getInt("userId"));
					String subject = rsLoop.getString("subjectForNotification");
					// A stored text "null", in any case, is treated like SQL NULL and becomes an
					// empty subject.
					if (subject == null || subject.toLowerCase().equals("null"))
						subject = "";
					
					if (userId.intValue() == publisherId)
						continue;
					
					if (userIdDocMailInfos.containsKey(userId))
						continue;

					VKCUser user = VKCUserSerializer.retrieveUser(userId, conn);
					
					if (userIdDocMailInfos.containsKey(userId))
						continue;
					
					// Candidates need read permission, a valid account and messaging enabled.
					if (!PermissionManager.hasPermission(acl, user, 'r') 
							|| !user.isUserValid() || !user.getMessagingEnabled())
						continue;
					
					// users restricted to the project or functional view are only notified
					// about documents inside those views
					if (user.isAllowManageSystemViewType() || (!PageId.PROJECT_VIEW.equals(user.getSystemViewTypeId()) && !PageId.FUNCTIONAL_VIEW.equals(user.getSystemViewTypeId())) || !VKCSysParameterSerializer.isProjectManagementEnabled() || projectFunctionalIds.contains(doc.getCategoryId()))
					{
						// The user is added unless all of these hold: they cannot manage their
						// view type, are restricted to the project or functional view, project
						// management is on, and the document lies outside those category trees.
						userIdDocMailInfos.put(userId, new UserDocMailInfo(subject));
					}
				}
				// Closed before the next version's query runs, and nulled so the finally block
				// does not close it twice.
				DBHelper.close(rsLoop);
				rsLoop = null;
			}
			
			// users registered for the category of the document
			pStmt = conn.prepareStatement("SELECT userId, subjectForNotification FROM userregisteredcategories WHERE categoryId = ?");
			pStmt.setInt(1, doc.getCategoryId());
			ucrs = pStmt.executeQuery();
			while (ucrs.next()) {
				Integer userId = new Integer(ucrs.getInt("userId"));
				VKCUser user = VKCUserSerializer.retrieveUser(userId, conn);
				String subject = ucrs.getString("subjectForNotification");
				if (subject == null || subject.toLowerCase().equals("null"))
					subject = "";
				
				if (userIdDocMailInfos.containsKey(userId))
					continue;
				
				if (!PermissionManager.hasPermission(acl, user, 'r') 
						|| !user.getMessagingEnabled() || !user.isUserValid())
					continue;

				if (userId.intValue() == publisherId)
					continue;
				
				if (user.isAllowManageSystemViewType() 
						|| (!PageId.PROJECT_VIEW.equals(user.getSystemViewTypeId()) && !PageId.FUNCTIONAL_VIEW.equals(user.getSystemViewTypeId()))
						|| !VKCSysParameterSerializer.isProjectManagementEnabled()
						|| projectFunctionalIds.contains(doc.getCategoryId()))
					userIdDocMailInfos.put(userId, new UserDocMailInfo(subject));
			}
			DBHelper.close(ucrs);
			ucrs = null;
						
			// users registered for one of the parent categories including their subcategories
			DBHelper.close(queryStmt);
			// On ancestor categories, only registrations flagged inclsubdirs = 1 count. The direct
			// category query above accepts registrations regardless of that flag.
			queryStmt = conn.prepareStatement("SELECT userId, subjectForNotification FROM userregisteredcategories WHERE categoryId = ? AND inclsubdirs = 1");
			// Walks upward until a category has no parent. Example: a document in C, under B,
			// under root A, queries B and then A.
			while (docCategory.getParentCategoryId() != null) {
				queryStmt.setInt(1, docCategory.getParentCategoryId());
				rsLoop = queryStmt.executeQuery();
				while (rsLoop.next()) {
					Integer userId = new Integer(rsLoop.getInt("userId"));
					String subject = rsLoop.getString("subjectForNotification");
					if (subject == null || subject.toLowerCase().equals("null"))
						subject = "";
					
					if (userId.intValue() == publisherId)
						continue;
					
					if (userIdDocMailInfos.containsKey(userId))
						continue;

					VKCUser user = VKCUserSerializer.retrieveUser(userId, conn);
					
					if (userIdDocMailInfos.containsKey(userId))
						continue;
					
					if (!PermissionManager.hasPermission(acl, user, 'r') 
							|| !user.isUserValid() || !user.getMessagingEnabled())
						continue;
					
					if (user.isAllowManageSystemViewType() || (!PageId.PROJECT_VIEW.equals(user.getSystemViewTypeId()) && !PageId.FUNCTIONAL_VIEW.equals(user.getSystemViewTypeId())) || !VKCSysParameterSerializer.isProjectManagementEnabled() || projectFunctionalIds.contains(doc.getCategoryId()))
						userIdDocMailInfos.put(userId, new UserDocMailInfo(subject));
				}
				
				// The next round tests this parent's own parent.
				docCategory = VKCCategorySerializer.retrieveCategory(docCategory.getParentCategoryId(), conn);
				DBHelper.close(rsLoop);
				rsLoop = null;
			}
						
			// check all registered search queries of the users
			Map searchQueries = VKCUserRegSearchQuerySerializer.retrieveAllRegisteredSearchQueries();
			// Restricts the search to this document id, so any hit means the query matches it.
			HashSet docId = new HashSet(1);
			docId.add(doc.getDocumentId());
			Iterator iter = searchQueries.values().iterator();
			while (iter.hasNext()) {
				VKCSearchQuery query = (VKCSearchQuery) iter.next();			
				// The publisher's own queries and empty queries are skipped.
				if (query.getUserId().intValue() == publisherId || query.isEmpty())				
						continue;
				
				VKCUser user = VKCUserSerializer.retrieveUser(query.getUserId(), conn);				
				if (!user.isUserValid() || !user.getMessagingEnabled() || !PermissionManager.hasPermission(acl, user, 'r'))
					continue;
				
				// The inverse of the view condition used in the registration passes: restricted
				// users are skipped for documents outside the project and functional trees.
				if (!user.isAllowManageSystemViewType() && (PageId.PROJECT_VIEW.equals(user.getSystemViewTypeId()) || PageId.FUNCTIONAL_VIEW.equals(user.getSystemViewTypeId())) && VKCSysParameterSerializer.isProjectManagementEnabled() && !projectFunctionalIds.contains(doc.getCategoryId()))
					continue;
										
				Hits results = Search.search(query.getSearchQuery(), query.getFrom(), query.getUntil(), query.getSelectedResultLimitation(), user, query.getCategoryId(),
						 docId, null, new Sort());
				// This put overwrites any earlier entry for the user, replacing its subject with
				// the query's, which is not normalised for "null", and dropping any earlier
				// relDocId.
				if (results.length() > 0)
				{
					UserDocMailInfo udmi = new UserDocMailInfo(query.getSubjectForNotification());
					udmi.relQueryId = query.getQueryId();
					userIdDocMailInfos.put(query.getUserId(), udmi);
				}
				// Called after each query's hits have been read.
				Search.searchFinished();
			}
			
			Hits relDocuments = null;
			try
			{
				// A failure here is only logged, so the recipients already collected are still
				// returned.
				relDocuments = Search.whatsRelated(doc, null, null, "*", null, null, null, null, new Sort());
			}
			catch (Exception ex)
			{
				VKCLogManager.errorLog(this, "", ex.getMessage(), ex);
			}

			if (relDocuments != null)
			{
				Integer relDocId = null;
				// A user registered on a related document is included only when their threshold is
				// at most the relevance score of that document.
				relDocStmt = conn.prepareStatement("SELECT DISTINCT userId, subjectForNotification FROM USERREGISTEREDDOCUMENTS WHERE DocumentId = ? AND threshold <= ?");
				int relDocumentsLength = relDocuments.length();
				for (int i = 0; i < relDocumentsLength; i++)
				{
					// The Lucene score is scaled and truncated; for example 0.734 becomes 73,
					// which matches thresholds up to 73.
					int score = (int) (relDocuments.score(i) * 100);
					try
					{
						// A documentId field that is absent or not numeric throws
						// NumberFormatException, and that hit is skipped.
						relDocId = new Integer(relDocuments.doc(i).get("documentId"));
					}
					catch (NumberFormatException e)
					{ // ignore this one
						relDocId = null;
					}
					if (relDocId == null)
					{ // oops, something went wrong !
						continue;
					}

					relDocStmt.setInt(1, relDocId.intValue());
					relDocStmt.setInt(2, score);
					rs = relDocStmt.executeQuery();
					if (rs == null)
					{
						continue;
					}
					while (rs.next())
					{
						int id = rs.getInt("userId");
						
						String subject = rs.getString("subjectForNotification");
						if (subject == null || subject.toLowerCase().equals("null"))
							subject = "";
						
						if (id == publisherId)
							continue;
						Integer userId = new Integer(id);
						// An existing entry keeps its subject and query id; with several related
						// documents, the last one processed sets relDocId.
						if (userIdDocMailInfos.containsKey(userId))
						{
							UserDocMailInfo udmi = (UserDocMailInfo) userIdDocMailInfos.get(userId);
							udmi.relDocId = relDocId;
						}
						else
						{
							VKCUser user = VKCUserSerializer.retrieveUser(userId, conn);
							if (!PermissionManager.hasPermission(acl, user, 'r') || !user.isUserValid() || !user.getMessagingEnabled())
								continue;
							
							if (!user.isAllowManageSystemViewType() && (PageId.PROJECT_VIEW.equals(user.getSystemViewTypeId()) || PageId.FUNCTIONAL_VIEW.equals(user.getSystemViewTypeId())) && VKCSysParameterSerializer.isProjectManagementEnabled() && !projectFunctionalIds.contains(doc.getCategoryId()))
								continue;
							
							UserDocMailInfo udmi = new UserDocMailInfo(subject);
							udmi.relDocId = relDocId;
							userIdDocMailInfos.put(userId, udmi);
						}
					}
					DBHelper.close(rs);
					rs = null;
				}
			}
			// Called once more after the related-documents search, even when it failed.
			Search.searchFinished();
			return userIdDocMailInfos;
		}
		catch (Exception e)
		{
			VKCLogManager.errorLog(this, "", e.getMessage(), e);
			throw new DBException(e);
		}
		finally
		{
			DBHelper.close(ucrs);
			DBHelper.close(rsLoop);
			DBHelper.close(ukrs);
			DBHelper.close(rs);
			DBHelper.close(pStmt);
			DBHelper.close(queryStmt);
			DBHelper.close(relDocStmt);
		}
	}

	/**
	 * Loads every row in the table, whatever its processed state, together with its user and
	 * document and, where set, its related document and query.
	 */
	public Collection getUserDocMails() throws DBException
	{
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		Collection docMails = null;
		docMails = new Vector();

		try
		{

			conn = WebShare.database.getConnection();

			pStmt = conn
					.prepareStatement("SELECT udmId, userId, documentId, sendon, processed, wassendat, relDocId, QUERYID, subjectForNotification FROM userdocmails ");
			rs = pStmt.executeQuery();
			VKCDocument doc = null;
			while (rs.next())
			{
				VKCUserDocMail docMail = new VKCUserDocMail();
				Integer userId = new Integer(rs.getInt("userId"));
				int udmId = rs.getInt("udmId");
				int docId = rs.getInt("documentId");
				
				docMail.setUdmId(new Integer(udmId));
				docMail.setUser(VKCUserSerializer.retrieveUser(userId, conn));
				docMail.setSubject(rs.getString("subjectForNotification"));
				
				doc = null;
				try
				{
					doc = VKCDocumentSerializer.retrieveDocument(new Integer(docId), conn);
				}
				catch (Exception ex){
					VKCLogManager.errorLog(this, "", ex.getMessage(), ex);
				}
				
				// A row whose document cannot be loaded is deleted through deleteUserDocMail,
				// which uses its own connection and commits at once. A failed delete is only
				// logged.
				if (doc == null) {
					try{
						deleteUserDocMail(docMail.getUdmId());
					}catch(Exception e){
						VKCLogManager.errorLog(this, "", e.getMessage(), e);
					}
					continue;
				}
				
				// Rows for trashed documents stay in the table but are not returned.
				if (doc.isInTrash())
					continue;
				
				docMail.setDocument(doc);
				docMail.setSendOn(rs.getTimestamp("sendOn"));
				docMail.setProcessed(new Integer(rs.getInt("processed")));
				docMail.setWasSendAt(rs.getTimestamp("wassendat"));

				
				// wasNull separates SQL NULL from a real id of 0.
				int relDocId = rs.getInt("relDocId");
				if (!rs.wasNull())
				{ // additionally load the related document
					docMail.setRelDoc(VKCDocumentSerializer.retrieveDocument(new Integer(relDocId), conn));
				}
				int queryId = rs.getInt("QUERYID");
				if (!rs.wasNull())
				{ // additionally load the related search query
					docMail.setRelQuery(VKCUserRegSearchQuerySerializer.retrieveSearchQuery(conn, new Integer(queryId)));
				}
				docMails.add(docMail);
			}
			return docMails;
		}
		catch (Exception e)
		{
			VKCLogManager.errorLog(this, "", e.getMessage(), e);
			throw new DBException(e);
		}
		finally
		{
			DBHelper.close(rs);
			DBHelper.close(pStmt);
			DBHelper.close(conn);
		}
	}

	/**
	 * Marks a row sent and stamps wassendat with the current time. populateUserDocMails adds the
	 * user's messaging interval to that time when scheduling the next mail.
	 */
	public void setUserDocMailProcessed(Integer udmId) throws DBException
	{
		Connection conn = null;
		PreparedStatement pStmt = null;
		try
		{
			conn = WebShare.database.getConnection();
			pStmt = conn.prepareStatement("UPDATE userdocmails SET processed = 1, wassendat = ? WHERE udmId = ?");
			pStmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			pStmt.setInt(2, udmId.intValue());
			pStmt.execute();
			conn.commit();
		}
		catch (Exception e)
		{
			VKCLogManager.errorLog(this, "", e.getMessage(), e);
			DBHelper.rollBack(conn);
			throw new DBException(e);
		}
		finally
		{
			DBHelper.close(pStmt);
			DBHelper.close(conn);
		}
	}

	/**
	 * Processed 2 removes the row from send-time scheduling, but the existing-row check still sees
	 * it, so the same document is not queued again for that user.
	 */
	public void setUserDocMailInvalid(Integer udmId) throws DBException
	{
		Connection conn = null;
		PreparedStatement pStmt = null;
		try
		{
			conn = WebShare.database.getConnection();
			pStmt = conn.prepareStatement("UPDATE userdocmails SET processed = 2 WHERE udmId = ?");
			pStmt.setInt(1, udmId.intValue());
			pStmt.execute();
			conn.commit();
		}
		catch (Exception e)
		{
			VKCLogManager.errorLog(this, "", e.getMessage(), e);
			DBHelper.rollBack(conn);
			throw new DBException(e);
		}
		finally
		{
			DBHelper.close(pStmt);
			DBHelper.close(conn);
		}
	}

	/**
	 * Runs in its own connection and commits immediately, independent of any caller's transaction.
	 */
	public void deleteUserDocMail(Integer udmId) throws DBException
	{
		Connection conn = null;
		PreparedStatement pStmt = null;

		try
		{
			conn = WebShare.database.getConnection();
			pStmt = conn.prepareStatement("DELETE FROM USERDOCMAILS WHERE udmId = ?");
			pStmt.setInt(1, udmId.intValue());
			pStmt.executeUpdate();
			conn.commit();
		}
		catch (Exception e)
		{
			DBHelper.rollBack(conn);
			VKCLogManager.errorLog(this, "1", "Error occured while deleting userdocmail ID=" + udmId, e);
			throw new DBException(e);
		}
		finally
		{
			DBHelper.close(pStmt);
			DBHelper.close(conn);
		}
	}

	/**
	 * DeleteDocumentPeriod is counted in days. It is parsed before the try block, so a non-numeric
	 * value surfaces as NumberFormatException rather than DBException.
	 */
	public Collection getDocumentsForDelete() throws DBException
	{
		long wert = new Long(VKCSysParameterSerializer.retrieveValue("MAIL", "DeleteDocumentPeriod")).longValue();
		int delete_document_period = (int) wert;
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		Collection docs = new ArrayList();

		try
		{
			conn = WebShare.database.getConnection();
			// Selects documents flagged expired whose expires date is earlier than the cutoff; a
			// period of 30 gives a cutoff 30 days before now.
			pStmt = conn.prepareStatement("SELECT documentId FROM Documents " + "WHERE expires is not null and flag = "
					+ VKCDocument.FLAG_EXPIRED + " AND expires < ?");
			Date d = DateUtils.addDays(new Date(), -delete_document_period);
			Timestamp ts = new Timestamp(d.getTime());
			pStmt.setTimestamp(1, ts);
			rs = pStmt.executeQuery();
			while (rs.next())
			{
				VKCDocument doc = VKCDocumentSerializer.retrieveDocument(new Integer(rs.getInt("documentId")), conn);
				docs.add(doc);
			}
			return docs;
		}
		catch (Exception e)
		{
			VKCLogManager.errorLog(this, "", e.getMessage(), e);
			throw new DBException(e);
		}
		finally
		{
			DBHelper.close(rs);
			DBHelper.close(pStmt);
			DBHelper.close(conn);
		}
	}

	/**
	 * Per-recipient data gathered by retrieveUserForMailing and written by populateUserDocMails:
	 * the notification subject and the optional related document and query ids.
	 */
	private class UserDocMailInfo
	{
		Integer relQueryId = null;
		Integer relDocId = null;
		String subject = null;

		public UserDocMailInfo()
		{
		}

		public UserDocMailInfo(String subject)
		{
			this.subject = subject;
		}
	}

}
