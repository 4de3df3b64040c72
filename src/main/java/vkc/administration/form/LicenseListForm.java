/*
 * Holds the state of a Struts form for the license list dialog. This state covers the licenses,
 * the selected license and language, the licenses whose details are shown, the languages and the
 * command of the pressed button. Licenses and languages load on the first getter call after reset
 * and stay cached until the next reset. Languages are sorted by the name each one shows in the
 * current user's locale. A Collator for that locale sets the order, so accented letters fall where
 * that language expects. reset restores every field to null, -1, an empty array or "noaction".
 */
package vkc.administration.form;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

import vkc.db.entities.VKCLanguage;
import vkc.db.serializer.VKCLanguageSerializer;
import vkc.db.serializer.VKCLicenseSerializer;
import vkc.exception.DBException;
import vkc.util.StringUtils;
import vkc.view.form.DynaForm;

/**
 * ActionForm for the license list dialog 
 *
 *
 */
public class LicenseListForm extends DynaForm {
    /**
     * Null until getLicenses loads it, and reset nulls it again to force a reload.
     */
    private List      licenses = null;
    private Integer   selectedId = new Integer(-1);
    private Integer   selectedLanguageId = new Integer(-1);
    private Integer[] selectedIds = new Integer[0]; // List of IDs showing the license's details
    /**
     * IDs of licenses whose details are shown. getShowLicense tests membership here, not in
     * selectedIds.
     */
    private Integer[] showLicenses = new Integer[0];
    private List      languages = null;
    /**
     * Default command when none is set. setSelectedCmdAction stores its argument only after
     * StringUtils.normalize.
     */
    private String    selectedCmdAction = "noaction";

  /**
   * reset
   * 
   * @param mapping	the ActionMapping used to select this instance
   * @param request	the HttpServletRequest for this request
   */
  public void reset(ActionMapping mapping, HttpServletRequest request)
  {
  	super.reset(mapping,request);

  	licenses = null;
	selectedId = new Integer(-1);
	selectedLanguageId = new Integer(-1);
	selectedIds = new Integer[0];
	showLicenses = new Integer[0];
	languages = null;
	selectedCmdAction = "noaction";
  }
  
  /**
   * getLicenses
   * 
   * @return Returns the licenses.
   */
  public List getLicenses() throws DBException
  {
	if (licenses == null)
	  licenses = VKCLicenseSerializer.retrieveLicenses();
		
  	return licenses;
  }
  /**
   * setLicenses
   * 
   * @param licenses The licenses to set.
   */
  public void setLicenses(List licenses)
  {
    this.licenses = licenses;
  }
  public Integer[] getShowLicenses()
  {
  	return showLicenses;
  }  
  
  public void setShowLicenses(Integer[] showLicense)
  {
  	showLicenses = showLicense;
  }
  
  public Integer getSelectedId()
  {
  	return selectedId;
  }  
  public void setSelectedId(Integer selectedId)
  {
  	this.selectedId = selectedId;
  }
  public Integer getSelectedLanguageId()
  {
  	return selectedLanguageId;
  }  
  public void setSelectedLanguageId(Integer selectedLanguageId)
  {
  	this.selectedLanguageId = selectedLanguageId;
  }
  
  public boolean getShowLicense(int i)
  {	
    // True when i is among showLicenses. For example, showLicenses {2} gives true for 2 and false
    // for 4.
    return (Arrays.asList(getShowLicenses()).contains(new Integer(i)));	
  } 
  
  public boolean getShowLicenseLanguage(String id)
  {
    return isContainsKey(id);
  }
  
  public Integer[] getSelectedIds()
  {
  	return selectedIds;
  }
  
  public void setSelectedIds(Integer[] selectedIds)
  {
   	this.selectedIds = selectedIds;
  }
 
  public List getLanguages()
  {
  	// Loads and sorts only once after each reset. Later calls return the cached, already sorted
  	// list.
  	if (languages == null) {
	  languages = VKCLanguageSerializer.getLanguages();
	  
	  // The collator follows the user's locale, so names order by that language's rules rather
	  // than by raw character codes.
	  Collator collator = Collator.getInstance(getUser().getLanguage().getLocale());
	  Comparator c = new Comparator(){
				public int compare(Object o1, Object o2)
				{
					VKCLanguage l1 = (VKCLanguage)o1; 
					VKCLanguage l2 = (VKCLanguage)o2; 
					
					// Compares the localized names resolved from each language's name key, not the
					// stored names. Collation keys are rebuilt on every comparison.
					CollationKey key1 = collator.getCollationKey(getResources().getMessage(getUser().getLanguage().getLocale(), l1.getName_key()));
					CollationKey key2 = collator.getCollationKey(getResources().getMessage(getUser().getLanguage().getLocale(), l2.getName_key()));
					
					return key1.compareTo(key2);
				}
	  };
	  
	  // Sorts the retrieved list in place before it is cached.
	  Collections.sort(languages , c);	
	}
  	
  	return languages;
  }
  
  /**
   * getSelectedCmdAction
   * 
   * @return Returns an action triggered by a pressed button.
   */
  public String getSelectedCmdAction()
  {
  	return selectedCmdAction;
  }
  /**
   * setSelectedCmdAction
   * 
   * @param s The action triggered by a pressed button.
   */
  public void setSelectedCmdAction(String s)
  {
  	this.selectedCmdAction = StringUtils.normalize(s);
  }    

}
