// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): logs what it is given.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

/**
 * Only writes to the debug log; nothing is sent to Flurry.
 */
public final class FlurryAgent {

    private static final String LOG_TAG = "FlurryAgent";

    public static void logEvent(String eventName, Map<String, String> params) {
        Log.d(LOG_TAG, "logEvent " + eventName + " " + params);
    }

    public static void logEvent(String eventName, Map<String, String> params, boolean timed) {
        Log.d(LOG_TAG, "logEvent " + eventName + " " + params + " timed=" + timed);
    }

    public static void endTimedEvent(String eventName) {
        Log.d(LOG_TAG, "endTimedEvent " + eventName);
    }

    public static void onError(String errorId, String message, Throwable throwable) {
        Log.d(LOG_TAG, "onError " + errorId + " " + message, throwable);
    }
}
