/*
 * Shows toasts on the application context, from a string resource formatted with arguments or from
 * plain text. Every variant ends in toast, which shows directly on the main thread and otherwise
 * posts itself through a main-looper handler.
 */
package com.zaltafen.pmx_client.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zaltafen.pmx_client.PMXApplication;

/**
 * Shows toasts with the application context. Callable from any thread: from a background thread
 * the toast is handed to the main thread.
 */
public class Toaster {

    /**
     * Bound to the main looper at class load, so runnables posted from any thread run on the UI
     * thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    public static void toastLong(int stringResId, Object... formatArgs) {
        toastLong(getString(stringResId, formatArgs));
    }

    public static void toastLong(String message) {
        toast(message, Toast.LENGTH_LONG);
    }

    public static void toastShort(int stringResId, Object... formatArgs) {
        toastShort(getString(stringResId, formatArgs));
    }

    public static void toastShort(String message) {
        toast(message, Toast.LENGTH_SHORT);
    }

    private static String getString(int stringResId, Object... formatArgs) {
        // Formatting happens on the calling thread; only showing the toast moves to the main
        // thread.
        return PMXApplication.getInstance().getString(stringResId, formatArgs);
    }

    private static void toast(final String message, final int duration) {
        // A background thread without a looper gives null here, which also takes the post path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(PMXApplication.getInstance(), message, duration).show();
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Re-enters toast on the main thread, where the first branch now shows it.
                    toast(message, duration);
                }
            });
        }
    }
}
