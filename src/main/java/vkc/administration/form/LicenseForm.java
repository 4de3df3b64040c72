/*
 * Holds the state of a Struts form for license administration. This state covers the license list,
 * which licenses have their details expanded, the selected license and language IDs, and name
 * lookups of creators and languages for the view. The license list loads through
 * VKCLicenseSerializer on the first getLicenses call after reset. It is then cached until the next
 * reset, which also returns every selection to an empty array or -1.
 */
package vkc.administration.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

import vkc.db.serializer.VKCLanguageSerializer;
import vkc.db.serializer.VKCLicenseSerializer;
import vkc.db.serializer.VKCUserSerializer;
import vkc.exception.DBException;
import vkc.view.form.BasicActionForm;

/**
 * Actionform for license administration
 *
 *
 */
public class LicenseForm extends BasicActionForm
{
  List         licenses    = new ArrayList();
  Integer[]    selectedIds = new Integer[0]; // List of IDs showing the license's details
  /**
   * -1 stands for no selected license. The same holds for selectedLanguageId below, and reset
   * restores both.
   */
  Integer      selectedId  = new Integer(-1);
  Integer[]    selectedLanguages = new Integer[0];
  Integer      selectedLanguageId = new Integer(-1);

  /**
   * reset
   * 
   * @param mapping	the ActionMapping used to select this instance
   * @param request	the HttpServletRequest for this request
   */
  public void reset(ActionMapping mapping, HttpServletRequest request)
  {
  	super.reset(mapping,request);
    
	// Null rather than an empty list, so the next getLicenses call reloads the licenses from the
	// database.
	licenses = null;
	selectedIds = new Integer[0];
	selectedId = new Integer(-1);
	selectedLanguages = new Integer[0];    
	selectedLanguageId = new Integer(-1);
  }

  /**
   * getLicenses
   * 
   * @return Returns the licenses.
   */
  public List getLicenses() throws DBException
  {
	// Loads only when nothing is cached. A list passed to setLicenses is returned as it is,
	// without a reload.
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

  /**
   * getCreator
   *
   * @param creatorId ID of Creator
   * @returns FullName of Creator
   */
  public String getCreator(String creatorId)
  {
    try {
      // Parses creatorId as an Integer, so a non-numeric ID throws NumberFormatException rather
      // than returning null.
      return VKCUserSerializer.retrieveUser(new Integer(creatorId)).getFullName();
    } catch (DBException e) {
      // A DBException is printed, and the method yields null instead of a name.
      e.printStackTrace();
      return null;
    }
  }

  public Integer[] getSelectedIds()
  {
  	return selectedIds;
  }
  public void setSelectedIds(Integer[] selectedIds)
  {
   	this.selectedIds = selectedIds;
  }
  
  public Integer getSelectedId()
  {
  	return selectedId;
  }
  public void setSelectedId(Integer selectedId)
  {
  	this.selectedId = selectedId;
  }
  public boolean getShowLicenses(int i)
  {
    // True when i is among selectedIds. For example, selectedIds {3, 7} gives true for 7 and false
    // for 5.
    return (Arrays.asList(getSelectedIds()).contains(new Integer(i)));
  } 
  
  public Integer getSelectedLanguageId()
  {
  	return selectedLanguageId;
  }
  public void setSelectedLanguageId(Integer selectedLanguageId)
  {
  	this.selectedLanguageId = selectedLanguageId;
  }

  public Integer[] getSelectedLanguages()
  {
  	return selectedLanguages;
  }
  public void setSelectedLanguages(Integer[] selectedLanguages)
  {
  	this.selectedLanguages = selectedLanguages;
  }    
  
  public boolean getShowLanguage(int i)
  {
    // Same membership test as getShowLicenses, made against selectedLanguages.
    if (Arrays.asList(getSelectedLanguages()).contains(new Integer(i)))
      return true;
    else 
      return false;
  }
  
  public String getLanguage(int index){
    // Looks up the language whose ID is one more than the index, so index 0 looks up language 1.
    return VKCLanguageSerializer.getLanguage(new Integer(index +1)).getName();
  }
}
