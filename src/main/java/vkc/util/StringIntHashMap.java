package vkc.util;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Maps strings to int values. get answers the default value given at construction for a key that
 * is not in the map, so callers choose a value that is never stored (e.g. 0) to mean absent.
 */
public class StringIntHashMap implements Serializable {

    private HashMap map;
    private int defaultValue;

    public StringIntHashMap(int initialCapacity, double loadFactor, int defaultValue) {
        this.map = new HashMap(initialCapacity, (float) loadFactor);
        this.defaultValue = defaultValue;
    }

    public int get(String key) {
        Integer value = (Integer) map.get(key);
        return value == null ? defaultValue : value.intValue();
    }

    /**
     * Puts the key with its value, replacing an earlier value.
     */
    public void add(String key, int value) {
        map.put(key, new Integer(value));
    }

    public void remove(String key) {
        map.remove(key);
    }
}
