package vkc.view;

import java.util.HashMap;

/**
 * The longest value the database takes for an input field, by field key ("table.column").
 */
public class InputFieldConstraints {

    private static final HashMap maxLengths = new HashMap();

    static {
        maxLengths.put("sysparameter.valuestring", "1000");
    }

    /**
     * @return the maximum length of the field, null for a field without limit.
     */
    public static String getMaxLength(String fieldKey) {
        return (String) maxLengths.get(fieldKey);
    }
}
