package vkc.view.form;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A form with free values by key besides its properties. The pages post them as the mapped
 * property "dynaValue(key)", e.g. name="dynaValue(languageId_3)". A value stays until it is set
 * again or removed, also in a form kept in the session.
 */
public class DynaForm extends BasicActionForm {

    private Map dynaValues = new HashMap();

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
