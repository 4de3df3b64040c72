/*
 * Holds the state of the messenger settings page across requests. Fixed fields hold id lists, the
 * edit mode, the keyword text and the working query. Per-item values live in the DynaForm's
 * dynamic values under keys such as "categorySubjectId_<id>", "documentSubjectId_<id>",
 * "thresholdId_<id>", "querySubjectId_<id>" and "queryId_<id>", which the action reads and writes
 * under the same names. validate sets messagingEnabled from the request and loads the user's
 * registrations from the database when "initialize" is present. It then checks thresholds on a
 * messenger save and dates and query syntax on a query save.
 */
package vkc.messenger.form;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

import vkc.db.entities.VKCKeyword;
import vkc.db.entities.VKCSearchQuery;
import vkc.db.entities.VKCUser;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.search.Search;
import vkc.util.DateUtils;
import vkc.util.sort.KeywordsSortFactory;
import vkc.view.bean.RegisteredCategory;
import vkc.view.bean.RegisteredDocument;
import vkc.view.form.DynaForm;

public final class EditMessengerForm extends DynaForm
{
	/**
	 * editMode selects which part of the page is shown; a failed query-save check forces
	 * search-query mode so the editor is shown again.
	 */
	public static final String EDITMODE_MESSENGER = "EDITMESSENGER";
	public static final String EDITMODE_SEARCHQUERY = "SEARCHQUERY";
    private boolean     messagingEnabled = false;
    private Integer     selectedId = null;
    /**
     * Counter for temporary query ids; the action negates it for each new query and then
     * increments it.
     */
    private Integer     uniqueId = new Integer(0);
    /**
     * queryIds lists every query shown on the page, and selectedQueryIds is the ticked subset that
     * a messenger save keeps.
     */
    private Integer[]   queryIds = new Integer[0];
    private Integer[]   selectedCategoryIds = new Integer[0];
    private Integer[]   selectedSubDirIds = new Integer[0];
    private Integer[]   selectedDocumentIds = new Integer[0];
    private Integer[]   selectedQueryIds = new Integer[0];
    private String      editMode = EDITMODE_MESSENGER;
    private String      keywordsString = "";
    private String      selectedMessagingTimePeriod = "";
    private VKCSearchQuery query = new VKCSearchQuery();

    /**
     * Reset all properties to their default values.
     *
     * @param mapping The mapping used to select this instance
     * @param request The servlet request we are processing
     */
    public void reset( ActionMapping      mapping, 
                       HttpServletRequest request )
    {
        super.reset(mapping, request);
        messagingEnabled = false;
        selectedId = null;
        uniqueId = new Integer(0);
        queryIds = new Integer[0];
        selectedCategoryIds = new Integer[0];
        selectedSubDirIds = new Integer[0];
        selectedDocumentIds = new Integer[0];
        selectedQueryIds = new Integer[0];
        editMode = EDITMODE_MESSENGER;
        keywordsString = "";
        selectedMessagingTimePeriod = "";
        // A fresh empty working query, and uniqueId back at 0, mean temporary ids start again from
        // 0 after a reset.
        query = new VKCSearchQuery();        
    }
    
    public ActionErrors validate( ActionMapping  mapping,
                                  HttpServletRequest request )
    {  
	    ActionErrors errors = new ActionErrors();
        
        // An unchecked checkbox sends no parameter, so its presence alone decides the flag on
        // every request.
        this.setMessagingEnabled( request.getParameter( "messagingEnabled" ) != null );
        // Loading happens here, during validation and before the action runs, so handlers see the
        // freshly loaded values.
        synchronizeForm( request );
        
        if( request.getParameter( "action.save.messenger" ) != null )
        {
	        Iterator iter = getDynaKeys();
	        while( iter.hasNext() )
	        {
		        String keyId = (String)iter.next();
		        // Every dynamic key with this prefix is checked, selected or not; the error is
		        // filed under that key. "0" gives the greater-than-zero error, "101" the
		        // at-most-hundred error, and "abc" the integer error.
		        if( keyId.startsWith( "thresholdId_" ) )
		        {
		            try
		            {
			            Integer threshold = Integer.valueOf( (String)getDynaValue( keyId ) );
			            if( threshold.intValue() <= 0 )
			                errors.add( keyId, new ActionError("vkc.messenger.error.threshold.greater.zero") );
			            else if( threshold.intValue() > 100 )
			                errors.add( keyId, new ActionError("vkc.messenger.error.threshold.leq.hundred") );
		            }
		            catch( NumberFormatException ex )
		            {
		                errors.add( keyId, new ActionError("vkc.messenger.error.integer") );
		            }
		        }
	        }
        }
           
        // to check dates
        if( request.getParameter( "action.save.searchquery" ) != null )
        {
            // check creation dates
            String from = getQuery().getSearchForCreationDateFrom();
            String until = getQuery().getSearchForCreationDateUntil();
            
            // A date stays null when its field is empty or does not parse, so the range check
            // below runs only when both dates parsed.
            Date fromDate = null;
            Date untilDate = null;
            
            // if searchterm for from-date is set, but not parsable, send a errormessage ...
            // ...and reload page
            if (!isEmpty(from) && (fromDate = DateUtils.parseDate(from)) == null)
            {
                errors.add("creationDateFrom", new ActionError("error.creation.date"));
                setEditMode(EDITMODE_SEARCHQUERY);
            }
            
            // if searchterm for until-date is set, but not parsable, send a errormessage ...
            // ...and reload page
            if (!isEmpty(until) && (untilDate = DateUtils.parseDate(until)) == null) 
            {
                errors.add("creationDateUntil", new ActionError("error.creation.date"));
                setEditMode(EDITMODE_SEARCHQUERY);
            }
            
            // If date-parsing was successfull ...
            // ... and the from date is later than the until date, ...
            // ... send a errormessage and reload page
            if (fromDate != null && untilDate != null)
            {
                if (fromDate.after(untilDate))
                {
                    errors.add("creationDate", new ActionError("error.date.range"));
                    setEditMode(EDITMODE_SEARCHQUERY);
                }   
            }
            
            // The query syntax is checked on every query save, whatever the date checks found.
            if(!Search.parseSearchQuerySyntax(getQuery().getSearchQuery()))
            {
	            errors.add("searchQuerySyntax", new ActionError("error.query.syntax"));
	            setEditMode(EDITMODE_SEARCHQUERY);                
            }
        }
                                      
        return errors;
    }
    
    public void synchronizeForm(HttpServletRequest request)
    {
	    try
		{
		    // Only a request carrying "initialize" reloads from the database; a DBException is
		    // logged and leaves the form as far as it was filled.
		    if (this.init( request ))
	    		this.initializeForm();    		
		}
		catch(DBException dbe)
		{
			VKCLogManager.errorLog(this, "", dbe.getMessage(), dbe);
		}
    }
    
    private boolean init(HttpServletRequest req)
    {
    	/**
    	 * tests if the initialize request-parameter is present 
    	 * and then it returns true
    	 */
		if (req.getParameter("initialize") != null)
			return true;
		
		return false;
    }
    
    /**
     * Reloads the three registration kinds into the user, then marks every registered item as
     * selected. The subjects, thresholds and query texts are copied into the dynamic values the
     * action reads on save.
     */
    private void initializeForm() throws DBException
    {
        VKCUser user = getUser();
        user.retrieveRegisteredCategories();
        user.retrieveRegisteredDocuments();
        user.retrieveRegisteredQueries();
        HashMap categories = user.getRegisteredCategories();
        HashMap documents = user.getRegisteredDocuments();
        HashMap queries = user.getRegisteredQueries();
        Iterator itCatKeySet = categories.keySet().iterator();
        Iterator itDocKeySet = documents.keySet().iterator();
        Iterator itQueryKeySet = queries.keySet().iterator();
	    Integer[] selectedCategoryIds = new Integer[0];
	    Integer[] selectedSubDirIds = new Integer[0];
	    Integer[] selectedDocumentIds = new Integer[0];
	    Integer[] selectedQueryIds = new Integer[0];
	    ArrayList tmpCatIds = new ArrayList();
	    ArrayList tmpSubCatIds = new ArrayList();
	    ArrayList tmpDocIds = new ArrayList();
	    ArrayList tmpQueryIds = new ArrayList();

        while(itCatKeySet.hasNext())
        {
		    Integer catId = (Integer)itCatKeySet.next();
		    RegisteredCategory category = (RegisteredCategory)categories.get(catId);
		    tmpCatIds.add(catId);
		    setDynaValue("categorySubjectId_" + catId, category.getSubjectForNotification());
		    // Categories with subdirectories included go into selectedSubDirIds too, so that list
		    // is always a subset of the category ids.
		    if(category.getIncludeSubDirs())
		    {
		        tmpSubCatIds.add(catId);
		    }
	    }

        while(itDocKeySet.hasNext())
        {
		    Integer documentId = (Integer)itDocKeySet.next();
		    tmpDocIds.add(documentId);
		    setDynaValue("documentSubjectId_" + documentId, ((RegisteredDocument)documents.get(documentId)).getSubjectForNotification());		            
		    setDynaValue("thresholdId_" + documentId.toString(), ((RegisteredDocument)documents.get(documentId)).getThreshold());
	    }
        
        while(itQueryKeySet.hasNext())
        {
		    Integer queryId = (Integer)itQueryKeySet.next();
		    tmpQueryIds.add(queryId);
		    VKCSearchQuery query = (VKCSearchQuery)queries.get(queryId);
		    setDynaValue("querySubjectId_" + queryId, query.getSubjectForNotification());
		    setDynaValue("queryId_" + queryId.toString(), query.getQuery());                            
        }

        // The zero-length arrays only give toArray its element type; each call returns a new array
        // sized to its list.
        selectedCategoryIds = (Integer[])tmpCatIds.toArray(selectedCategoryIds);
	    selectedSubDirIds = (Integer[])tmpSubCatIds.toArray(selectedSubDirIds);
	    selectedDocumentIds = (Integer[])tmpDocIds.toArray(selectedDocumentIds);
	    selectedQueryIds = (Integer[])tmpQueryIds.toArray(selectedQueryIds);
	    setSelectedCategoryIds(selectedCategoryIds);
	    setSelectedSubDirIds(selectedSubDirIds);
	    setSelectedDocumentIds(selectedDocumentIds);
	    setSelectedQueryIds(selectedQueryIds);
	    setQueryIds((Integer[])tmpQueryIds.toArray(new Integer[0]));
	    // The stored period is shown as text; on save the action parses it back and leaves the
	    // user's period unchanged when it is empty.
	    setSelectedMessagingTimePeriod(user.getMessagingTimePeriod().toString());
	    setMessagingEnabled(user.getMessagingEnabled());
        
        // Write the sorted keywords into the form
        ArrayList keywords = new ArrayList(user.getKeywords());
        KeywordsSortFactory.sort(keywords, KeywordsSortFactory.SORT_BY_TERM);        
        StringBuffer sb = new StringBuffer();
        VKCKeyword   keyword;
        Iterator     iter = keywords.iterator();
            
        while (iter.hasNext()) 
        {
	        keyword = (VKCKeyword)iter.next();
            sb.append(keyword.getTerm());
            sb.append('\n');
        }
       
        setKeywordsString(sb.toString().trim());
    }

	public String getEditMode()
	{
		return editMode;
	}
	
    public String getKeywordsString()
    {
        return keywordsString;
    }
	    
    public boolean isMessagingEnabled()
    {
        return messagingEnabled;
    }
    
    public VKCSearchQuery getQuery()
    {
        return query;
    }
    
    public Integer[] getQueryIds()
    {
        return queryIds;
    }
    
    /**
     * Builds new query objects for every id in queryIds, in that order, taking the texts from the
     * "queryId_<id>" values. Unselected queries and those with temporary ids are included.
     */
    public List getRegisteredQueries()
    {
	    List queries = new ArrayList();
	    
	    for(int i = 0; i < getQueryIds().length; i++)
        {
		    VKCSearchQuery q = new VKCSearchQuery();
		    q.setQuery((String)getDynaValue("queryId_" + getQueryIds()[i]));
		    q.setQueryId(getQueryIds()[i]);
		    queries.add(q);
        }
	    
        return queries;
    }    

    public Integer[] getSelectedCategoryIds()
    {
        return selectedCategoryIds;
    }
    
    public Integer[] getSelectedDocumentIds()
    {
        return selectedDocumentIds;
    }
    
    public Integer getSelectedId()
    {
        return selectedId;
    }
    
    public String getSelectedMessagingTimePeriod()
    {
        return selectedMessagingTimePeriod;
    }
    
    public Integer[] getSelectedQueryIds()
    {
        return selectedQueryIds;
    }    
    
    public Integer[] getSelectedSubDirIds()
    {
        return selectedSubDirIds;
    }
    
    public Integer getUniqueId()
    {
        return uniqueId;
    }
                
    public void setEditMode(String mode)
    {
        editMode = mode;
    }
    
    public void setKeywordsString(String keywords)
    {
        keywordsString = keywords;
    }
    
    public void setMessagingEnabled(boolean enabled)
    {
        messagingEnabled = enabled;
    }
    
    public void setQuery(VKCSearchQuery searchQuery)
    {
        query = searchQuery;
    }
    
    public void setQueryIds(Integer[] ids)
    {
        queryIds = ids;
    }
    
    public void setSelectedCategoryIds(Integer[] ids)
    {
        selectedCategoryIds = ids;
    }
    
    public void setSelectedDocumentIds(Integer[] ids)
    {
        selectedDocumentIds = ids;
    }
    
    public void setSelectedId(Integer id)
    {
        selectedId = id;
    }
    
    public void setSelectedMessagingTimePeriod(String period)
    {
        selectedMessagingTimePeriod = period;
    }
    
    public void setSelectedQueryIds(Integer[] ids)
    {
        selectedQueryIds = ids;
    }    
    
    public void setSelectedSubDirIds(Integer[] ids)
    {
        selectedSubDirIds = ids;
    }
    
    public void setUniqueId(Integer id)
    {
        uniqueId = id;
    }
}
