package com.zaltafen.pmx_client.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.zaltafen.pmx_client.R;

/**
 * Shows one app-wide progress dialog at a time.
 */
public class ProgressDialogHelper {

    private static final String LOG_TAG = ProgressDialogHelper.class.getSimpleName();

    /**
     * Static, so it holds the context it was shown with until dismiss clears it.
     */
    private static ProgressDialog mProgressDialog;

    /**
     * A dialog that is still showing is replaced by the new one.
     */
    public static void show(Context context, boolean cancelable) {
        dismiss();
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(context.getString(R.string.progress_dialog_message));
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    public static boolean isShowing() {
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

    /**
     * Safe to call without a dialog, and after the dialog's activity is gone.
     */
    public static void dismiss() {
        try {
            if (isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, ":: dismiss ::", e);
        }
        // Cleared even when dismissing failed, so isShowing then returns false and the old context
        // is released.
        mProgressDialog = null;
    }
}
