/*
 * Built by one constructor call that takes every column; afterwards only valuestring can change,
 * and the other fields are read through getters alone. The type is tested by comparing valueType
 * with exact upper-case names, so a lower-case or null type makes isIntegerType and isStringType
 * both false.
 */
package vkc.db.entities;

import java.io.Serializable;

/**
 * A system parameter: a value of table SYSPARAMETERS, named by its context and name.
 */
public class VKCSysParameter implements Serializable {

    private Integer sysParameterId;
    private String context;
    private String name;
    /**
     * The value is always held as text, whatever valueType says; callers convert it themselves.
     */
    private String valuestring;
    private String valueType;
    private boolean allowNull;
    private boolean readOnly;
    /**
     * An Integer that may be null; getHide returns it unchanged.
     */
    private Integer hide;

    public VKCSysParameter(Integer sysParameterId, String context, String name, String valuestring,
            String valueType, boolean allowNull, boolean readOnly, Integer hide) {
        this.sysParameterId = sysParameterId;
        this.context = context;
        this.name = name;
        this.valuestring = valuestring;
        this.valueType = valueType;
        this.allowNull = allowNull;
        this.readOnly = readOnly;
        this.hide = hide;
    }

    public Integer getSysParameterId() {
        return sysParameterId;
    }

    public String getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public String getValuestring() {
        return valuestring;
    }

    public void setValuestring(String valuestring) {
        this.valuestring = valuestring;
    }

    public boolean isIntegerType() {
        // Calling equals on the constant keeps this null-safe: a null valueType gives false
        // instead of an exception.
        return "INTEGER".equals(valueType);
    }

    public boolean isStringType() {
        return "STRING".equals(valueType);
    }

    /**
     * @return true when the value may be empty.
     */
    public boolean getAllowNull() {
        return allowNull;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * @return 0 for a parameter the administration screen shows.
     */
    public Integer getHide() {
        return hide;
    }
}
