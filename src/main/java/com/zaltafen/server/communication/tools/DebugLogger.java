/*
 * Static wrappers around Log under the shared tag "PMX"; the flag starts false and is a plain
 * static field, so each setIsInDebugMode call decides every later d call.
 */
package com.zaltafen.server.communication.tools;

import android.util.Log;

/**
 * Logs debug messages only in debug mode; errors are always logged.
 */
public class DebugLogger {

    private static final String LOG_TAG = "PMX";

    private static boolean mIsInDebugMode = false;

    public static void setIsInDebugMode(boolean isInDebugMode) {
        mIsInDebugMode = isInDebugMode;
    }

    public static void d(String message) {
        if (mIsInDebugMode) {
            Log.d(LOG_TAG, message);
        }
    }

    public static void e(String message) {
        Log.e(LOG_TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(LOG_TAG, message, throwable);
    }
}
