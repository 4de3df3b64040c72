/*
 * Loads and stores saved search queries in table USERREGSEARCHQUERIES, where each row holds one
 * element of a query and rows sharing a QUERYID form one VKCSearchQuery. Reads group the rows by
 * QUERYID and turn each QUERYFIELD into an element key, which is the text up to and including its
 * first "(" or "[". Writes store only the element values and give the whole query one new QUERYID,
 * so the key is rebuilt on every read. Overloads that take a Connection leave commit and close to
 * the caller. The others open a connection from WebShare.database, commit, roll back on failure
 * and close it in finally.
 */
package vkc.db.serializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import vkc.db.entities.VKCSearchQuery;
import vkc.db.helper.DBHelper;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.view.WebShare;

/**
 * User Registered Queries elements are stored one per row in QUERYFIELD and can be like
 * 1. FIELD:(value)
 * 2. FIELD:[from TO to]
 * The element key is the part up to and including the first opening bracket.
 */
public class VKCUserRegSearchQuerySerializer{
	
	/**
	 * Retrieves all the search query elements registered by all registered users from table USERREGSEARCHQUERIES.
	 * @return a map of query id to the search query registered by a registered user.
	 * @throws DBException
	 */
	public static final Map retrieveAllRegisteredSearchQueries() throws DBException {
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		try{
			conn = WebShare.database.getConnection();
			pStmt = conn.prepareStatement("SELECT QUERYID, USERID, QUERYFIELD, SUBJECTFORNOTIFICATION " +
									      "FROM USERREGSEARCHQUERIES");
			rs = pStmt.executeQuery();
			// Maps each QUERYID to a UserHashMap of element key to QUERYFIELD, which also holds
			// the row's subject under the "subjectForNotification" key until the second loop takes
			// it out.
			HashMap queryMaps = new HashMap(); //map containing maps<String(field) ,String(query)>.
			while(rs.next()){
				Integer queryId = new Integer(rs.getInt("QUERYID"));
				String subject = rs.getString("SUBJECTFORNOTIFICATION");
				Map map = (Map)queryMaps.get(queryId);
				if(map == null){
					// The user id is read only from the first row seen for each query id, and
					// later rows do not change it.
					map = new UserHashMap(new Integer(rs.getInt("USERID")));
					queryMaps.put(queryId, map);
				}
				String value = rs.getString("QUERYFIELD");
				// Example: "PRICE:[10 TO 20]" gives normalIndex -1 and rangeIndex 5, so the key is
				// "PRICE:[". A value with neither marker keeps the empty key, so all such rows of
				// one query share the key "" and only the last one read is kept.
				int normalIndex = value.indexOf(":(");
				int rangeIndex = value.indexOf(":[");
				String key = "";
				if( normalIndex != -1 && rangeIndex != -1){
					// When both markers appear, the one found first wins. For "A:(x:[y])",
					// normalIndex 1 is below rangeIndex 4, so the key runs through the first "("
					// and is "A:(".
					if(normalIndex < rangeIndex)
						key = value.substring(0, value.indexOf("(")+1);
					else
						key = value.substring(0, value.indexOf("[")+1);
				}else if( normalIndex != -1 && rangeIndex == -1){
					key = value.substring(0, value.indexOf("(")+1);
				}else if( normalIndex == -1 && rangeIndex != -1){
					key = value.substring(0, value.indexOf("[")+1);
				}
				// A later row with the same key replaces the earlier value in the map.
				map.put(key, value);
				// Element keys end in "(" or "[" or are empty, so they never clash with this fixed
				// key. The subject of the last row read is the one kept.
				map.put("subjectForNotification", subject);
			}
			HashMap queries = new HashMap();
			for(Iterator it = queryMaps.keySet().iterator(); it.hasNext();){
				Integer queryId = (Integer)it.next();
				UserHashMap elements = (UserHashMap)queryMaps.get(queryId);
				VKCSearchQuery query = new VKCSearchQuery();
				query.setSubjectForNotification((String)elements.get("subjectForNotification"));
				// Removed before the map is handed over, so the query's elements hold only
				// QUERYFIELD values.
				elements.remove("subjectForNotification");
				query.setQueryId(queryId);
				// The owner id travels in the UserHashMap because a plain element map has no slot
				// for it.
				query.setUserId( elements.getUserId());
				query.setQueryElements(elements);
				queries.put(queryId, query);
			}
			queryMaps = null;
			return queries;
		}
		catch(Exception e){
			// Any failure, including a bad cast or a null QUERYFIELD, is logged and rethrown
			// wrapped in a DBException.
			VKCLogManager.errorLog(VKCUserRegSearchQuerySerializer.class, "", e.getMessage(), e);
			throw new DBException(e);
		}
		finally{
			// The finally block runs after the return as well, closing the result set, statement
			// and connection in that order.
			DBHelper.close(rs);
			DBHelper.close(pStmt);
			DBHelper.close(conn);
		}
	}
	/**
	 * Retrieves a search queryId and gives all its elements
	 * @param conn
	 * @param queryId
	 * @throws DBException
	 */
	public static final VKCSearchQuery retrieveSearchQuery(Connection conn, Integer queryId) 
	throws DBException{
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		try{
			pStmt = conn.prepareStatement("SELECT USERID, QUERYFIELD, SUBJECTFORNOTIFICATION FROM USERREGSEARCHQUERIES WHERE QUERYID = ?");
			pStmt.setInt(1, queryId.intValue());
			rs = pStmt.executeQuery();
			HashMap map = new HashMap();
			// The values -1 and "" stay when no row matches. In that case the query comes back
			// with user id -1, no elements and an empty subject rather than null.
			int userId = -1;
			String subject = "";
			while(rs.next()){
				if(userId == -1)
					userId = rs.getInt("USERID");
				// Overwritten on each row, so the subject of the last row read is returned.
				subject = rs.getString("SUBJECTFORNOTIFICATION");
				String value = rs.getString("QUERYFIELD");
				int normalIndex = value.indexOf(":(");
				int rangeIndex = value.indexOf(":[");
				String key = "";
				if( normalIndex != -1 && rangeIndex != -1){
					if(normalIndex < rangeIndex)
						key = value.substring(0, value.indexOf("(")+1);
					else
						key = value.substring(0, value.indexOf("[")+1);
				}else if( normalIndex != -1 && rangeIndex == -1){
					key = value.substring(0, value.indexOf("(")+1);
				}else if( normalIndex == -1 && rangeIndex != -1){
					key = value.substring(0, value.indexOf("[")+1);
				}
				map.put(key, value);
			}
			VKCSearchQuery query = new VKCSearchQuery();
			query.setQueryId(queryId);
			query.setUserId(new Integer(userId));
			query.setQueryElements(map);
			query.setSubjectForNotification(subject);
			return query;
		}
		catch(Exception e){
			VKCLogManager.errorLog(VKCUserRegSearchQuerySerializer.class, "", e.getMessage(), e);
			throw new DBException(e);
		}
		finally{
			DBHelper.close(rs);
			// The connection belongs to the caller and is not closed here.
			DBHelper.close(pStmt);
		}
	}
	/**
	 * Retrieves all the elements of search query whose id is queryId.
	 * @return the search query with its elements.
	 * @throws DBException
	 */
	public static final VKCSearchQuery retrieveSearchQuery(Integer queryId) throws DBException {
		Connection conn = null;
		try{
			conn = WebShare.database.getConnection();
			// The finally block closes the connection this method opened once the overload returns
			// or throws.
			return retrieveSearchQuery(conn, queryId);
		}
		catch(Exception e){
			VKCLogManager.errorLog(VKCUserRegSearchQuerySerializer.class, "", e.getMessage(), e);
			throw new DBException(e);
		}
		finally{
			DBHelper.close(conn);
		}
	}
	/**
	 * Saves a single search query according to parameters.
	 * @param query
	 * @param userId
	 * @throws DBException
	 */
	public static final void saveSearchQuery(VKCSearchQuery query, Integer userId) 
	throws DBException{
		Connection conn = null;
		try{
			conn = WebShare.database.getConnection();
			// The old rows are deleted and the new ones inserted on the same connection, and the
			// commit comes after both; on failure rollBack is called on that connection. The saved
			// query gets a new id from the insert, not its old one.
			if(query.getQueryId() != null)
				DBHelper.deleteEntry(conn, "USERREGSEARCHQUERIES", "QUERYID", query.getQueryId());
			saveSearchQuery(query, userId, conn);
			conn.commit();
		} catch (Exception e) {
			DBHelper.rollBack(conn);
			VKCLogManager.errorLog(VKCUserRegSearchQuerySerializer.class, "", e.getMessage(), e);
			throw new DBException(e);
		} finally {
			DBHelper.close(conn);
		}
		
	}
	/**
	 * Saves a single search query according to parameters.
	 * @param query
	 * @param userId
	 * @throws DBException
	 */
	public static final void saveSearchQuery(VKCSearchQuery query, Integer userId, Connection conn) 
	throws DBException{
		// A null query or user id, or an empty search string, returns without inserting anything
		// or raising an error.
		if(query == null || userId == null || "".equals(query.getSearchQuery()))
			return;		
		PreparedStatement pStmt = null;
		try {
			pStmt = conn.prepareStatement("INSERT INTO USERREGSEARCHQUERIES (URSQID, QUERYID, USERID, QUERYFIELD, subjectForNotification) VALUES (?,?,?,?,?)");
			//take the query id and multiple URSQIDs
			Integer queryId = DBHelper.getNewId(conn, WebShare.database.getDbUrl(), "dummy", "USERREGSEARCHQUERIES", "QUERYID");
			query.setQueryId(queryId);
			for(Iterator it = query.getQueryElements().values().iterator(); it.hasNext();){
				// Each element row gets its own URSQID, fetched through the same connection for
				// every element.
				Integer URSQID = DBHelper.getNewId(conn, "USERREGSEARCHQUERIES", "URSQID");
				pStmt.setInt(1, URSQID.intValue());
				pStmt.setInt(2, queryId.intValue());
				pStmt.setInt(3, userId.intValue());
				// Only the element's full text is stored; the map key is not, and the read methods
				// derive it again from this text.
				pStmt.setString(4, (String)it.next());
				// The subject is repeated on every element row, which is why the read methods can
				// take it from any row.
				pStmt.setString(5, query.getSubjectForNotification());
				pStmt.execute();
			}
		}
		catch(Exception e){
			VKCLogManager.errorLog(VKCUserRegSearchQuerySerializer.class, "", e.getMessage(), e);
			throw new DBException(e);
		}
		finally{
			DBHelper.close(pStmt);
		}
	}
	/**
	 * Saves all query elements as search queries.
	 * @param queries
	 * @param userId
	 * @throws DBException
	 */
	public static final void saveSearchQueries(Collection queries, Integer userId) throws DBException {
		Connection conn=null;
		try{
			conn=WebShare.database.getConnection();
			// Deleting all of the user's rows first makes the collection replace the user's whole
			// saved set. Each saved query then gets a fresh id.
			DBHelper.deleteEntry(conn, "USERREGSEARCHQUERIES", "USERID", userId);
			for(Iterator iter = queries.iterator(); iter.hasNext(); ){
				VKCSearchQuery query = (VKCSearchQuery)iter.next();
				saveSearchQuery(query, userId, conn);
			}
			conn.commit();
		}
		catch(Exception e){
			DBHelper.rollBack(conn);
			VKCLogManager.errorLog(VKCUserRegSearchQuerySerializer.class, "", e.getMessage(), e);
			throw new DBException(e);
		}
		finally{
			DBHelper.close(conn);
		}
	}
	/**
	 * Retrieves all search query elements saved by a registered user and returns a map of such queries
	 * @param userId
	 * @return HashMap of query id to search query
	 * @throws DBException
	 */
	public static final HashMap retrieveSearchQueries(Integer userId) throws DBException {
		// A null user id returns an empty map without touching the database.
		if(userId == null)
			return new HashMap();
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		try{
			conn = WebShare.database.getConnection();
			pStmt = conn.prepareStatement("SELECT * FROM USERREGSEARCHQUERIES WHERE USERID = ?");
			pStmt.setInt(1, userId.intValue());
			rs = pStmt.executeQuery();
			HashMap queryMaps = new HashMap();
			while(rs.next()){
				Integer queryId = new Integer(rs.getInt("QUERYID"));
				Map map = (Map)queryMaps.get(queryId);
				if(map == null){
					// A plain HashMap is enough here because the user id is already known. The
					// returned queries do not have their user id set.
					map = new HashMap();
					queryMaps.put(queryId, map);
				}
				String subject = rs.getString("SUBJECTFORNOTIFICATION");
				String value = rs.getString("QUERYFIELD");
				int normalIndex = value.indexOf(":(");
				int rangeIndex = value.indexOf(":[");
				String key = "";
				if( normalIndex != -1 && rangeIndex != -1){
					if(normalIndex < rangeIndex)
						key = value.substring(0, value.indexOf("(")+1);
					else
						key = value.substring(0, value.indexOf("[")+1);
				}else if( normalIndex != -1 && rangeIndex == -1){
					key = value.substring(0, value.indexOf("(")+1);
				}else if( normalIndex == -1 && rangeIndex != -1){
					key = value.substring(0, value.indexOf("[")+1);
				}
				map.put(key, value);
				map.put("subjectForNotification", subject);
			}
			
			HashMap queries = new HashMap();
			for(Iterator it = queryMaps.keySet().iterator(); it.hasNext();){
				Integer queryId = (Integer)it.next();
				VKCSearchQuery query = new VKCSearchQuery();
				HashMap elements = (HashMap)queryMaps.get(queryId);
				query.setSubjectForNotification((String)elements.get("subjectForNotification"));
				// Taken out so the element map passed on holds only query elements.
				elements.remove("subjectForNotification");
				query.setQueryId(queryId);
				query.setQueryElements(elements);
				queries.put(queryId, query);
			}
			queryMaps = null;
			return queries;
		}
		catch(Exception e){
			VKCLogManager.errorLog(VKCUserRegSearchQuerySerializer.class, "", e.getMessage(), e);
			throw new DBException(e);
		}
		finally{
			DBHelper.close(rs);
			DBHelper.close(pStmt);
			DBHelper.close(conn);
		}
	}
	/**
	 * Opens its own connection, delegates, commits and rolls back on failure. Passing both ids as
	 * null does nothing.
	 */
	public static final void deleteSearchQuery(Integer userId, Integer queryId) throws DBException{
		if(userId == null && queryId == null)
			return;
		Connection conn = null;
		try{
			conn = WebShare.database.getConnection();
			deleteSearchQuery(userId, queryId, conn);
			conn.commit();
		}
		catch(Exception e){
			DBHelper.rollBack(conn);
			throw new DBException(e);
		}
		finally{
			DBHelper.close(conn);
		}
	}
	public static final void deleteSearchQuery(Integer userId, Integer queryId, Connection conn) throws DBException{
		if(userId == null && queryId == null)
			return;
		PreparedStatement pStmt = null;
		try{
			// The non-null ids choose the WHERE clause. For example, userId 7 with a null queryId
			// deletes every row of user 7, while giving both ids deletes only that query and only
			// if user 7 owns it.
			if(userId != null && queryId == null){
				pStmt = conn.prepareStatement("DELETE FROM userRegSearchQueries WHERE userId = ?");
				pStmt.setInt(1, userId.intValue());
				pStmt.execute();
			}else if(userId == null && queryId != null){
				pStmt = conn.prepareStatement("DELETE FROM userRegSearchQueries WHERE queryId = ?");
				pStmt.setInt(1, queryId.intValue());
				pStmt.execute();
			}else if(userId != null && queryId != null){
				pStmt = conn.prepareStatement("DELETE FROM userRegSearchQueries WHERE userId = ? AND queryId = ?");
				pStmt.setInt(1, userId.intValue());
				pStmt.setInt(2, queryId.intValue());
				pStmt.execute();
			}
		}catch(Exception e){
			throw new DBException(e);
		}finally{
			DBHelper.close(pStmt);
		}
	}
	
	/**
	 * A HashMap that also carries the owning user's id, so retrieveAllRegisteredSearchQueries can
	 * keep each query's owner alongside its elements while grouping rows.
	 */
	private static class UserHashMap extends HashMap{
		private Integer userId;
		public UserHashMap(Integer userId){
			this.userId = userId;
		}
		public Integer getUserId(){
			return userId;
		}
		public void setUserId(Integer userId){
			this.userId = userId;
		}
	}
}
