package vkc.view.form;

import java.util.HashMap;

/**
 * A form that also holds values under names made at run time ("dynaValue(name)" in the pages).
 * A value stays until it is set again.
 */
public class DynaForm extends BasicActionForm {

    private HashMap dynaValues = new HashMap();

    public Object getDynaValue(String key) {
        return dynaValues.get(key);
    }

    public void setDynaValue(String key, Object value) {
        dynaValues.put(key, value);
    }
}
