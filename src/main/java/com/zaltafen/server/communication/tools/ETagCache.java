package com.zaltafen.server.communication.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent map from request URL to the ETag of its last answer.
 */
public class ETagCache {

    private static final String PREFERENCES_NAME = "etag_cache";

    /**
     * Null until instantiate() runs, and every other method dereferences it, so instantiate()
     * comes first, with the application context.
     */
    private static SharedPreferences mPreferences;

    public static void instantiate(Context applicationContext) {
        mPreferences = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when there is no ETag for the URL.
     */
    public static String getETag(String url) {
        // The whole URL is the key, so the same path with another query string has its own ETag.
        return mPreferences.getString(url, null);
    }

    public static void putETag(String url, String eTag) {
        // apply() updates the in-memory map at once and writes to disk later, so a getETag() right
        // after sees the new value.
        mPreferences.edit().putString(url, eTag).apply();
    }

    public static void removeETag(String url) {
        mPreferences.edit().remove(url).apply();
    }
}
