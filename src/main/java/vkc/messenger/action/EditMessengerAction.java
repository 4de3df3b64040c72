/*
 * Runs the messenger settings page for a logged-in user. Guests are turned away, and otherwise the
 * first submit-button parameter found, in a fixed order, chooses a handler. The search-query
 * handlers stage query texts in the form's dynamic values under "queryId_<id>" and keep the form's
 * queryIds and selectedQueryIds lists in step, switching between messenger and search-query edit
 * modes. The save handler copies the selected categories, documents, queries and keywords from the
 * form into the user and persists them. It then reloads the stored queries back into the form. The
 * form keeps state between requests, and its validate step may load data before execute runs.
 */
package vkc.messenger.action;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import vkc.db.entities.VKCKeyword;
import vkc.db.entities.VKCSearchQuery;
import vkc.db.entities.VKCUser;
import vkc.db.serializer.VKCUserSerializer;
import vkc.exception.DBException;
import vkc.messenger.form.EditMessengerForm;
import vkc.misc.VKCLogManager;
import vkc.util.StringUtils;
import vkc.util.VKCStringUtils;
import vkc.util.sort.KeywordsSortFactory;
import vkc.view.bean.RegisteredCategory;
import vkc.view.bean.RegisteredDocument;

public final class EditMessengerAction extends Action
{
    /**
     * Path of the messenger edit page, containing a template-name placeholder; every handler
     * returns it except the guest check and a failed save.
     */
    private ActionForward DEFAULT_FORWARD = 
    		new ActionForward("/templates/${template.name}/messenger/editMessenger.jsp");
    
    /**
     * Info page; the message key it shows is passed in the request attribute "vkcinfo".
     */
    private ActionForward INFO_FORWARD =
    		new ActionForward("/templates/${template.name}/common/InfoPage.jsp");

    public ActionForward execute(    ActionMapping       mapping,
                                     ActionForm          pForm,
                                     HttpServletRequest  req,
                                     HttpServletResponse resp ) throws Exception
    {
        EditMessengerForm form = (EditMessengerForm)pForm;
        // Guests are refused before any button parameter is read, so none of the handlers below
        // ever runs for them.
        if (form.getUser().isGuestUser())
        {
        	req.setAttribute("vkcinfo", "vkc.info.access_denied");
        	return INFO_FORWARD;        	
        }
        
        // The checks run in this order and the first parameter present wins; a request carrying
        // several buttons is treated as a messenger save.
        if(req.getParameter("action.save.messenger") != null)
        {
            // Save messenger profile
            return handleSaveMessengerAction(form, req);
        }
        else if(req.getParameter("action.change.category") != null)
        {
            // Handle change Category
            return handleChangeCategoryAction(form, req);
        }
        else if(req.getParameter("action.edit.searchquery") != null)
        {
            // Edit search query
            return handleEditSearchQueryAction(form, req);
        }
        else if(req.getParameter("action.create.searchquery") != null)
        {
            // Create new search query
            return handleCreateSearchQueryAction(form, req);
        }
        else if(req.getParameter("action.save.searchquery") != null)
        {
            // Save search query
            return handleSaveSearchQueryAction(form, req);
        }
        else if(req.getParameter("action.back.searchquery") != null)
        {
            // Back to messenger mode
            form.setEditMode(EditMessengerForm.EDITMODE_MESSENGER);
            return DEFAULT_FORWARD;
        }                        
        
        // With no known button this is a plain page view: the page returns to messenger mode and
        // the form state is kept as it is.
        return handleInitializeAction(form, req);
    }

    // Handle change category
    private ActionForward handleChangeCategoryAction(EditMessengerForm form, HttpServletRequest req)
    {
        // Only the working query's category changes, and the page stays in search-query mode so it
        // redraws with that category; nothing is stored.
        form.getQuery().setSelectedCategoryId(req.getParameter("selectedCategoryId"));
        form.setEditMode(EditMessengerForm.EDITMODE_SEARCHQUERY);
        return DEFAULT_FORWARD;
    }
    
    // Handle create query
    private ActionForward handleCreateSearchQueryAction(EditMessengerForm form, HttpServletRequest req)
    {
        // New queries get non-positive temporary ids, negating uniqueId: 0 for the first, then -1,
        // -2 and so on. Incrementing uniqueId keeps each id distinct for the life of the form, and
        // the save-query handler tells unsaved queries apart by id < 1.
        form.getQuery().setQueryId(new Integer(-(form.getUniqueId().intValue())));
        form.setUniqueId(new Integer(form.getUniqueId().intValue() + 1));
        form.setEditMode(EditMessengerForm.EDITMODE_SEARCHQUERY);
        return DEFAULT_FORWARD;
    }
    
    // Handle edit search query
    private ActionForward handleEditSearchQueryAction(EditMessengerForm form, HttpServletRequest req)
    {
        // The selected query's text is read from the dynamic value "queryId_<selectedId>" into the
        // working query, so the editor opens with it.
        form.getQuery().setQuery((String)form.getDynaValue("queryId_" + form.getSelectedId()));
        form.getQuery().setQueryId(form.getSelectedId());
        form.setEditMode(EditMessengerForm.EDITMODE_SEARCHQUERY);
        return DEFAULT_FORWARD;
    }

    // Handle save search query
    private ActionForward handleSaveSearchQueryAction(EditMessengerForm form, HttpServletRequest req)
    {
        // An empty working query stages nothing and just returns to messenger mode.
        if(!form.getQuery().isEmpty())
        {
            // Only temporary ids (below 1) are appended to the id lists, and a new query starts
            // out selected. The contains check stops a repeated save of the same new query from
            // listing its id twice.
            if(form.getQuery().getQueryId().intValue() < 1)
            {
                // Create new search query
                ArrayList queryIds = new ArrayList(Arrays.asList(form.getQueryIds()));
                ArrayList selectedQueryIds = new ArrayList(Arrays.asList(form.getSelectedQueryIds()));
                if(!queryIds.contains(form.getQuery().getQueryId()))
                {
                    queryIds.add(form.getQuery().getQueryId());
                    selectedQueryIds.add(form.getQuery().getQueryId());
                    form.setQueryIds((Integer[]) queryIds.toArray(new Integer[0]));
                    form.setSelectedQueryIds((Integer[]) selectedQueryIds.toArray(new Integer[0]));
                }
            }
            
            // The text under this query's key is replaced, so an edited stored query and a new
            // query are handled alike.
            form.removeDynaValue("queryId_" + form.getQuery().getQueryId());
            form.setDynaValue("queryId_" + form.getQuery().getQueryId(), form.getQuery().getQuery());
        }
        
        form.setEditMode(EditMessengerForm.EDITMODE_MESSENGER);
        return DEFAULT_FORWARD;
    }
    
    // Handle initialize action
    private ActionForward handleInitializeAction(EditMessengerForm form, HttpServletRequest req) 
    {       
        form.setEditMode(EditMessengerForm.EDITMODE_MESSENGER);
        return DEFAULT_FORWARD;
    }
    
    // Handle save user profile
    private ActionForward handleSaveMessengerAction(EditMessengerForm form, HttpServletRequest req) 
    throws Exception
    {
        // Fresh maps are built only from the ids ticked on the page; registrations left unticked
        // disappear once these maps replace the user's.
        VKCUser user = form.getUser();
        HashMap  categories = user.getRegisteredCategories();
        HashMap  documents = user.getRegisteredDocuments();
        HashMap  userRegisteredCategories = new HashMap();
        HashMap  userRegisteredDocuments = new HashMap();
        HashMap  userRegisteredQueries = new HashMap();
        Integer[] queryIds = form.getQueryIds();
        Integer[] selectedCategoryIds = form.getSelectedCategoryIds();
        Integer[] selectedSubDirIds = form.getSelectedSubDirIds();
        Integer[] selectedDocumentIds = form.getSelectedDocumentIds();
        Integer[] selectedQueryIds = form.getSelectedQueryIds();
        
        for(int i = 0; i < selectedCategoryIds.length; i++)
        {
            // Selected category ids are looked up among the user's currently registered
            // categories.
            RegisteredCategory category = (RegisteredCategory)categories.get(selectedCategoryIds[i]);
            Boolean incSubDirs = Boolean.FALSE;
            // Subdirectories are included only if the category id is also in selectedSubDirIds;
            // with categories {3,7} and subdirs {7}, 3 gets FALSE and 7 gets TRUE.
            for(int j = 0; j < selectedSubDirIds.length; j++)
            {
                if(category.getCategoryId().intValue() == selectedSubDirIds[j].intValue())
                {
                    incSubDirs = Boolean.TRUE;
                    break;
                }
            }
            String subject = (String)form.getDynaValue("categorySubjectId_" + category.getCategoryId().toString());
            category.setSubjectForNotification(VKCStringUtils.filterUnicodeChars(subject));
            category.setIncludeSubDirs(incSubDirs);
            userRegisteredCategories.put(category.getCategoryId(), category);            
        }
        
        for(int i = 0; i < selectedDocumentIds.length; i++)
        {
            RegisteredDocument document = (RegisteredDocument)documents.get(selectedDocumentIds[i]);
            String value = (String)form.getDynaValue("thresholdId_" + document.getDocumentId().toString());
            String subject = (String)form.getDynaValue("documentSubjectId_" + document.getDocumentId().toString());
            // validate checks every "thresholdId_" value as an integer in 1..100 when this button
            // is used.
            Integer threshold = Integer.valueOf(value);
            document.setThreshold(threshold);
            document.setSubjectForNotification(VKCStringUtils.filterUnicodeChars(subject));
            userRegisteredDocuments.put(document.getDocumentId(), document);            
        }
        
        for(int i = 0; i < selectedQueryIds.length; i++)
        {
            // Queries are rebuilt as new objects from the staged texts and keyed by their form
            // ids, including temporary non-positive ones.
            VKCSearchQuery query = new VKCSearchQuery();
            String value = (String)form.getDynaValue("queryId_" + selectedQueryIds[i]);
            String subject = (String)form.getDynaValue("querySubjectId_" + selectedQueryIds[i]);
            query.setQuery(value);
            query.setSubjectForNotification(VKCStringUtils.filterUnicodeChars(subject));
            query.setQueryId(selectedQueryIds[i]);
            userRegisteredQueries.put(query.getQueryId(), query);            
        }

        // Thresholds of documents that are no longer selected are dropped from the dynamic values.
        Iterator docKeySet = documents.keySet().iterator();
        while(docKeySet.hasNext())
        {
            Integer docId = (Integer)docKeySet.next();
            if(!userRegisteredDocuments.containsKey(docId))
            {
                form.removeDynaValue("thresholdId_" + docId.toString());
            }
        }
        
        // Every staged query text is removed here; after the save, texts are written back only for
        // the queries reloaded from storage.
        for(int i = 0; i < queryIds.length; i++)
        {
            form.removeDynaValue("queryId_" + queryIds[i]);
        }
        
        user.setRegisteredCategories(userRegisteredCategories);
        user.setRegisteredDocuments(userRegisteredDocuments);
        user.setRegisteredQueries(userRegisteredQueries);
        user.setMessagingEnabled(form.isMessagingEnabled());
            
        // The keyword box is split on CRLF. The user's set is cleared first, so afterwards it
        // holds only the normalized, non-empty submitted lines.
        Vector keywordLines = 
            VKCStringUtils.stringToVector(form.getKeywordsString(), "\r\n");
        
        // Save user keywords
        Set    keywordSet = user.getKeywords();
        String term;
    
        // initialize collection
        keywordSet.clear();
    
        // fill collection with topics from input form
        for(int i = 0; i < keywordLines.size(); i++)
        {
            // normalize topic to standard form
            term = StringUtils.normalize((String)keywordLines.elementAt(i));
                
            if(term.length() > 0) 
            {
		        keywordSet.add(new VKCKeyword(term));
            }
        }
        
        // Write the sorted keywords back to the form
        ArrayList keywords = new ArrayList(user.getKeywords());
        // Sorted terms are joined with '\n' and trimmed to drop the final newline, so "b\r\na"
        // comes back to the page as "a\nb".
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
        form.setKeywordsString(sb.toString().trim());

        // User profile update information
        if(!form.getSelectedMessagingTimePeriod().equals(""))
            user.setMessagingTimePeriod(new Integer(form.getSelectedMessagingTimePeriod()));
        // The user is recorded as its own last changer, and the change time is now.
        user.setLastChangerId(user.getUserId());
        user.setLastChanged(new Timestamp(System.currentTimeMillis()));
        
        try
        {
            // Registrations are saved first, then the user, and then the queries are read back.
            // The form is rebuilt from the reloaded map, so it carries the ids of the stored
            // queries rather than the temporary ones.
            user.saveRegisteredCategories();
            user.saveRegisteredDocuments();
            user.saveRegisteredQueries();
            VKCUserSerializer.saveUser(user);
            user.retrieveRegisteredQueries();
            
            // Reload the stored queries and their ids into the form
            HashMap queries = user.getRegisteredQueries();
            Iterator itQueryKeySet = queries.keySet().iterator();
            ArrayList tmpQueryIds = new ArrayList();
            
            while(itQueryKeySet.hasNext())
            {
                // Every reloaded query becomes both listed and selected, with its subject and text
                // restored under the same keys the page reads.
                Integer queryId = (Integer)itQueryKeySet.next();
		        tmpQueryIds.add(queryId);
		        form.setDynaValue("querySubjectId_" + queryId, 
		            ((VKCSearchQuery)queries.get(queryId)).getSubjectForNotification());
		        form.setDynaValue("queryId_" + queryId.toString(), 
		            ((VKCSearchQuery)queries.get(queryId)).getQuery());                            
            }

		    form.setSelectedQueryIds((Integer[])tmpQueryIds.toArray(new Integer[0]));
		    form.setQueryIds((Integer[])tmpQueryIds.toArray(new Integer[0]));
            form.setEditMode(EditMessengerForm.EDITMODE_MESSENGER);
            return DEFAULT_FORWARD;
        }
        catch( DBException e )
        {
        	// On a database error the failure is logged and the info page is shown; the user
        	// object has already been changed in memory by then.
        	VKCLogManager.errorLog(this, "1", "Error while saving user profile!", e);
        	req.setAttribute("vkcinfo", "vkc.error.userProfileNotSaved");
        	return INFO_FORWARD;
        }
    }
}
