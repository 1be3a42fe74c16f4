/*
 * Holds typed values under string keys in one process-wide map, reached through a lazily created
 * singleton. Each put stores its value as an Object, boxing primitives, and each getter funnels
 * into the generic get, which casts back and substitutes a default. Reading a key with a getter of
 * another type than it was put with gives a ClassCastException at the caller.
 */
package com.zaltafen.pmx_client.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps UI state in memory for the lifetime of the process, so that activities and fragments find
 * it again when they are created anew.
 */
public class InstanceStateHelper {

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static InstanceStateHelper mInstance;

    /**
     * A key keeps only its latest value, whatever type it was put with.
     */
    private final Map<String, Object> mValues = new HashMap<String, Object>();

    private InstanceStateHelper() {
    }

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized InstanceStateHelper getInstance() {
        if (mInstance == null) {
            mInstance = new InstanceStateHelper();
        }
        return mInstance;
    }

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    public void putLong(String key, long value) {
        mValues.put(key, value);
    }

    public void putList(String key, List<?> value) {
        mValues.put(key, value);
    }

    public void removeValue(String key) {
        mValues.remove(key);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return get(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return get(key, false);
    }

    public int getInt(String key, int defaultValue) {
        return get(key, defaultValue);
    }

    public long getLong(String key) {
        return get(key, 0L);
    }

    public List<?> getList(String key) {
        return get(key, null);
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String key, T defaultValue) {
        Object value = mValues.get(key);
        // A missing key and a stored null both give the default; e.g. getInt("k", 5) gives 3 after
        // putInt("k", 3) and 5 before it.
        return value == null ? defaultValue : (T) value;
    }
}
