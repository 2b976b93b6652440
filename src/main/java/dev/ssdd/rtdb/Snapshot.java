package dev.ssdd.rtdb;

import java.util.LinkedHashMap;

/**
 * One child of a DataSnapshots reply: its value and the key it stands under.
 */
public class Snapshot {
    private final Object value;
    private final String key;
    private String parentkey;

    public Snapshot(LinkedHashMap<String, Object> value) {
        this(value, null);
    }

    public Snapshot(Object value, String key) {
        this.value = value;
        this.key = key;
    }

    public Snapshot setParentkey(String parentkey) {
        this.parentkey = parentkey;
        return this;
    }

    public Object getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public String getParentkey() {
        return parentkey;
    }
}
