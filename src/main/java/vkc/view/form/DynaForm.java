package vkc.view.form;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * A form with free values by key besides its properties. The pages post them as the mapped
 * property "dynaValue(key)", e.g. name="dynaValue(languageId_3)".
 */
public class DynaForm extends BasicActionForm {

    private Map dynaValues = new HashMap();

    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);
        dynaValues = new HashMap();
    }

    public void setDynaValue(String key, Object value) {
        dynaValues.put(key, value);
    }

    /**
     * @return the value of key, null when it has none.
     */
    public Object getDynaValue(String key) {
        return dynaValues.get(key);
    }

    public void removeDynaValue(String key) {
        dynaValues.remove(key);
    }

    public boolean isContainsKey(String key) {
        return dynaValues.containsKey(key);
    }

    /**
     * @return the keys holding a value.
     */
    public Iterator getDynaKeys() {
        return dynaValues.keySet().iterator();
    }
}
