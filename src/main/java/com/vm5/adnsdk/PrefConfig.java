/*
 * Process-wide map of server-supplied strings, lost when the process ends. Slot values live under
 * "slot/key", as in "home#1/sid", beside the global keys.
 */
package com.vm5.adnsdk;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The values the ad server hands out (session id, cookie, access code, file URL), kept in memory:
 * global values and values per slot.
 */
class PrefConfig {
    private static final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

    private static String slotKey(String slot, String key) {
        return slot + "/" + key;
    }

    static String getValue(String key) {
        return values.get(key);
    }

    static void putValue(String key, String value) {
        // ConcurrentHashMap refuses null values, so a null value clears the key instead.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    static String getCachedValue(String slot, String key) {
        return values.get(slotKey(slot, key));
    }

    static void putKeyedValue(String slot, String key, String value) {
        putValue(slotKey(slot, key), value);
    }

    /**
     * Stores every value of a connect response for the slot ("sid", "cookie", ...) and globally
     * (as "file_url" is read).
     */
    static void setConfig(String slot, JSONObject config) {
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = config.optString(key, null);
            putKeyedValue(slot, key, value);
            // Each value is written for the slot and also globally, so the global copy holds
            // whichever slot's config was stored last.
            putValue(key, value);
        }
    }
}
