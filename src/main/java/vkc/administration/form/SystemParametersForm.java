package vkc.administration.form;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

import vkc.db.entities.VKCSysParameter;
import vkc.db.serializer.VKCSysParameterSerializer;
import vkc.misc.VKCLogManager;
import vkc.util.StringUtils;
import vkc.util.VKCStringUtils;
import vkc.view.InputFieldConstraints;
import vkc.view.WebShare;
import vkc.view.form.BasicActionForm;

/**
 * Actionform for system parameter administration 
 *
 *
 */
public class SystemParametersForm extends BasicActionForm {
  /**
   * Boxed values; compare view modes with equals, not ==.
   */
  public static final Integer VIEW_MODE_PARAMETERS   = new Integer(0);
  public static final Integer VIEW_MODE_FILE         = new Integer(1);

  private HashMap  contextNameKeys = new HashMap();
  private Integer  selectedParamterId = new Integer(-1);
  private Integer  viewMode      = VIEW_MODE_PARAMETERS;
  private List     contextNames     = new ArrayList();
  private List     systemParameters = null;
  /**
   * Empty rather than null, so context comparisons before a selection are made do not throw.
   */
  private String   selectedContext = "";

  /**
   * reset
   * 
   * @param mapping	the ActionMapping used to select this instance
   * @param request	the HttpServletRequest for this request
   */
  public void reset(ActionMapping mapping, HttpServletRequest request)
  {
    // Everything is reloaded from the database on each reset. If a step throws, it is only logged:
    // fields assigned before it keep the new values, the rest keep the old ones.
    super.reset(mapping,request);
  
	try {
		systemParameters = VKCSysParameterSerializer.retrieveParameters();
	    contextNames = VKCSysParameterSerializer.retrieveContextNames();
	    contextNameKeys = VKCSysParameterSerializer.retrieveContextNameKeys();
	    viewMode           = VIEW_MODE_PARAMETERS;    	
	    selectedParamterId = new Integer(-1);
	    // Sorted before WORKFLOW is removed. With more than one name this is a new list.
	    contextNames = sortContextNames(contextNames);
		
		// A missing property counts as "false"; any case of "true" keeps the WORKFLOW context.
		if (!WebShare.getProperties().getProperty("vkc.workflow.enabled", "false").equalsIgnoreCase("true"))
			  contextNames.remove("WORKFLOW");
		
	} catch (Exception ex) {
        VKCLogManager.errorLog(this, "1", "reset() failed!", ex);
	}	    
  }

  /**
   * validate
   * Validates the form.
   *
   * @param mapping Action mapping
   * @param request Servlet request
   * @return an ActionErrors object containing error messages
   */
  public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
  {
  	// Checks run only when the save button was pressed; otherwise the result is empty.
  	ActionErrors errors = new ActionErrors();

    // check for which button was pressed
    if (request.getParameter("action.save") != null)
    {
      //validate parameter list form
      int i=0;
      // Reads parameter[0], parameter[1], … and stops at the first index with no name, so a gap
      // ends validation there.
      while (request.getParameter("parameter["+i+"].name") != null) {
        String name = request.getParameter("parameter["+i+"].name");
        String value = request.getParameter("parameter["+i+"].valuestring");
	    VKCSysParameter sysParam = findParam(getSelectedContext(), name);
	    // The submitted value is stored on the cached parameter before any check, including
	    // read-only ones, so a redisplay after errors shows what was entered.
	    sysParam.setValuestring(StringUtils.normalize(value));
 		if (!sysParam.isReadOnly()) {        
			if (sysParam.isIntegerType()) {
				// An empty integer value passes this check; only the null check below can reject
				// it.
				if (!isEmpty(sysParam.getValuestring()) && !isParsableInteger(sysParam.getValuestring()))
					errors.add(name, new ActionError("sysparam.error.number.invalid",sysParam.getName()));
					
				if (!sysParam.getAllowNull() && isEmpty(sysParam.getValuestring()))
					errors.add(name, new ActionError("sysparam.error.empty.value",sysParam.getName()));					
			}			
			
			if (sysParam.isStringType()) {
				// Length is checked first, so a string parameter gets at most one error. Errors
				// are keyed by parameter name.
				if (!isLengthValid(sysParam.getValuestring(),"sysparameter.valuestring"))
					errors.add(name, new ActionError("sysparam.error.length.invalid",new String[]{sysParam.getName(), InputFieldConstraints.getMaxLength("sysparameter.valuestring")}));
				else if (!sysParam.getAllowNull() && isEmpty(sysParam.getValuestring()))
					errors.add(name, new ActionError("sysparam.error.empty.value",sysParam.getName()));
			}
 		}            
        i+=1;
      } //while
    }
    return errors;
  }

  /**
   * findParam
   *
   * @param context parameter context.
   * @param name parameter name.
   * @return parameter
   */
  public VKCSysParameter findParam(String context, String name)
  {
    Iterator iter = getSystemParameters().iterator();

    while (iter.hasNext())
  	{
      VKCSysParameter param = (VKCSysParameter)iter.next();
      // The context matches ignoring case, as in getSelectedContextParameters; the name
      // case-sensitively. Returns the first match, or null.
      if (param.getContext().equalsIgnoreCase(context) && param.getName().equals(name))
        return param;
    }
     return null;
  }
  
  /**
   * findParam
   *
   * @param id parameter Id.
   * @return parameter
   */
  public VKCSysParameter findParam(Integer id)
  {
    Iterator iter = getSystemParameters().iterator();

    while (iter.hasNext())
  	{
      VKCSysParameter param = (VKCSysParameter)iter.next();
      // A null id never matches, so the result is null.
      if (param.getSysParameterId().equals(id))
        return param;
    }
     return null;
  }

  /**
   * getSelectedContext
   * 
   * @return Returns the Context.
   */
  public String getSelectedContext()
  {
    return selectedContext;
  };
  /**
   * setSelectedContext
   * 
   * @param context The selected Context.
   */
  public void setSelectedContext(String context)
  {
	selectedContext = context;
  }

  /**
   * isSelectedContextEditable
   * tells whether a context is editable or not
   */
  public boolean isSelectedContextEditable()
  {
	// Editable when at least one visible parameter is not read-only; a context with no visible
	// parameters is not editable.
	Iterator iter = getSelectedContextParameters().iterator();    
	while (iter.hasNext()) {
	  VKCSysParameter param = (VKCSysParameter) iter.next();	
	  if (!param.isReadOnly())
		return true;
	}
	return false;
  }
  /**
   * getSelectedContextParameters
   * returns the parameters of the selected context
   */
  public List getSelectedContextParameters()
  {
    ArrayList list = new ArrayList();
  	// Only parameters whose hide value is 0 are listed; a null hide value counts as hidden.
  	Integer hideValue = new Integer(0);
  	Iterator iter = getSystemParameters().iterator();
  	while (iter.hasNext()) {
  	  VKCSysParameter param = (VKCSysParameter) iter.next();
  	  // The context is matched ignoring case.
  	  if (param.getContext().equalsIgnoreCase(getSelectedContext()) && hideValue.equals(param.getHide()))
  		list.add(param);
  	}

  	return list;
  }  
  
  /**
   * getShowContextName
   * 
   * @param contextName the name of the context
   * @return Returns if a context should be shown.
   */
  public boolean getShowContextName(String contextName)
  {
  	Integer hideValue = new Integer(0);
  	Iterator iter = getSystemParameters().iterator();
    while (iter.hasNext()) {
  	  VKCSysParameter param = (VKCSysParameter) iter.next();
  	  // Unlike getSelectedContextParameters, the context name must match exactly.
  	  if (param.getContext().equals(contextName) && hideValue.equals(param.getHide()))
  		return true;
  	}
    
    return false;
  }
  /**
   * getContextNames
   * 
   * @return Returns the Context list.
   */
  public List getContextNames()
  {
    return contextNames;
  }
  public String getContextNameKey(String key)
  {
	// Null for a context with no name key.
	return (String) contextNameKeys.get(key);
  }
  /**
   * getSystemParameters
   * 
   * @return Returns the systemparameter list.
   */
  public List getSystemParameters()
  {
    // Before reset has loaded the list, this returns a new empty list; adding to it changes
    // nothing.
    return systemParameters == null ? new ArrayList() : systemParameters;
  }   
    
  /**
   * getViewMode
   * 
   * @return Returns the viewMode.
   */
  public Integer getViewMode()
  {
    return viewMode;
  }
  
  /**
   * setViewMode
   * 
   * @param integer The viewMode to set.
   */
  public void setViewMode(Integer integer)
  {
    // Null falls back to the parameter view.
    viewMode = integer == null ? VIEW_MODE_PARAMETERS : integer;
  }

  /**
   * getFileParameter
   * 
   * @param parameterName The name of the parameter in the selected context.
   * @return Returns true if the parameter is a filename; false - otherwise.
   */
  public boolean getFileParameter(String parameterName)
  {
    // The lookup uses the selected context exactly, so this is false unless that context is the
    // one holding the LOGGING parameters. The names below are then matched ignoring case.
    VKCSysParameter parameter = findParam(getSelectedContext(), parameterName);
    if (parameter == null)
    	return false;	
    if (parameter.getContext().equalsIgnoreCase("LOGGING") && parameter.getName().equalsIgnoreCase("WebdavAccessLogFile"))
    	return true;
    if (parameter.getContext().equalsIgnoreCase("LOGGING") && parameter.getName().equalsIgnoreCase("AccessLogFile"))
    	return true;
    if (parameter.getContext().equalsIgnoreCase("LOGGING") && parameter.getName().equalsIgnoreCase("ServerLogFile"))
    	return true;
    if (parameter.getContext().equalsIgnoreCase("LOGGING") && parameter.getName().equalsIgnoreCase("InfoLogFile"))
    	return true;
    if (parameter.getContext().equalsIgnoreCase("LOGGING") && parameter.getName().equalsIgnoreCase("ErrorLogFile"))
    	return true;
    if (parameter.getContext().equalsIgnoreCase("LOGGING") && parameter.getName().equalsIgnoreCase("TraceLogFile"))
    	return true;
    if (parameter.getContext().equalsIgnoreCase("LOGGING") && parameter.getName().equalsIgnoreCase("MigrationLogFile"))
        return true;
    
    return false;
  }
  /**
   * getPasswordParameter
   * 
   * @param parameterName The name of the parameter in the selected context.
   * @return Returns true if this paramater is a password; false - otherwise.
   */
  public boolean getPasswordParameter(String parameterName)
  {
	VKCSysParameter parameter = findParam(getSelectedContext(), parameterName);
	if (parameter == null)
	  return false;	
	// MailPassword in MAIL is the only password parameter.
	if (parameter.getContext().equalsIgnoreCase("MAIL") && parameter.getName().equalsIgnoreCase("MailPassword"))
	  return true;
    
	return false;
  }  
  
  /**
   * getSelectedParamterId
   * 
   * @return selected systemparameter id
   */
  public Integer getSelectedParamterId()
  {
  	return selectedParamterId;
  }
  
  /**
   * setSelectedParamterId
   * 
   * @param integer systemparameter id
   */
  public void setSelectedParamterId(Integer integer)
  {
  	selectedParamterId = integer;
  }

  /**
   * sorts the context names depending on the language of the user
   */
  private List sortContextNames(List contextNames) {
	// A null list or one with fewer than two entries is returned as the same instance.
	if ((contextNames == null) || (contextNames.size() <= 1)) {
	  return contextNames;
	}
	List contextBeans = new ArrayList();

	Iterator iter = contextNames.iterator();
	while (iter.hasNext()) {
	  String contextName = (String) iter.next();
	  ContextNameKeyBean cnkb = new ContextNameKeyBean();
	  cnkb.setName(contextName);
	  cnkb.setNameKey(getContextNameKey(contextName));
	  // Display text is the context's message in the user's locale, found through its name key.
	  cnkb.setNameValue(getResources().getMessage(getUser().getLanguage().getLocale(), cnkb.getNameKey()));
	  contextBeans.add(cnkb);
	}

	Collator collator = Collator.getInstance(getUser().getLanguage().getLocale());
	Comparator c = new Comparator() {
	  public int compare(Object o1, Object o2) {
		ContextNameKeyBean cnkb1 = (ContextNameKeyBean) o1;
		ContextNameKeyBean cnkb2 = (ContextNameKeyBean) o2;
		// Collation uses the display text after decodeXmlEntities, not the raw message.
		CollationKey key1 = collator.getCollationKey(VKCStringUtils.decodeXmlEntities(cnkb1.getNameValue()));
		CollationKey key2 = collator.getCollationKey(VKCStringUtils.decodeXmlEntities(cnkb2.getNameValue()));
		return key1.compareTo(key2);
	  }
	};
	Collections.sort(contextBeans, c);

	// Returns the internal context names in the display-text order, so callers still get names,
	// not labels.
	List sortedContextNames = new ArrayList();
	for (int i = 0; i < contextBeans.size(); i++) {
	  ContextNameKeyBean cnkb = (ContextNameKeyBean) contextBeans.get(i);
	  sortedContextNames.add(cnkb.getName());
	}

	return sortedContextNames;
  }

}
