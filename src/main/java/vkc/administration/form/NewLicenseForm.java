package vkc.administration.form;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

import vkc.db.serializer.VKCLanguageSerializer;
import vkc.view.form.DynaForm;

/**
 * ActionForm for a new license: one text per language as the dyna value "languageId_<id>" and
 * the validity range as entered.
 */
public class NewLicenseForm extends DynaForm {
    private List      languages = null;
    private String    validFrom = null;
    private String    validUntil = null;
    private Integer[] selectedIds = new Integer[0]; // IDs of the languages whose text is open
    private Integer   selectedId = new Integer(-1);

  public void reset(ActionMapping mapping, HttpServletRequest request)
  {
  	super.reset(mapping, request);

  	languages = null;
	validFrom = null;
	validUntil = null;
	selectedIds = new Integer[0];
	selectedId = new Integer(-1);
  }

  /**
   * @return the languages a text can be written in, loaded once until reset.
   */
  public List getLanguages()
  {
  	if (languages == null)
  	  languages = VKCLanguageSerializer.getLanguages();
  	return languages;
  }

  public String getValidFrom()
  {
  	return validFrom;
  }
  public void setValidFrom(String validFrom)
  {
  	this.validFrom = validFrom;
  }

  public String getValidUntil()
  {
  	return validUntil;
  }
  public void setValidUntil(String validUntil)
  {
  	this.validUntil = validUntil;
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
}
