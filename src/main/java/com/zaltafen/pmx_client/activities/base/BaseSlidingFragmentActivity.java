package com.zaltafen.pmx_client.activities.base;

import android.util.Log;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;

/**
 * Base of the kiosk and the reader: a sliding-menu activity with event bus registration and the
 * shared progress dialog.
 */
public abstract class BaseSlidingFragmentActivity extends SlidingFragmentActivity {

    private static final String LOG_TAG = BaseSlidingFragmentActivity.class.getSimpleName();

    /**
     * Otto refuses a second registration; that is only logged.
     */
    protected void tryRegisterEventBus() {
        try {
            EventBusProvider.getInstance().register(this);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, ":: tryRegisterEventBus ::" + e.getMessage());
        }
    }

    protected void tryUnregisterEventBus() {
        try {
            EventBusProvider.getInstance().unregister(this);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, ":: tryUnregisterEventBus ::" + e.getMessage());
        }
    }

    /**
     * Not cancelable: the task that shows it also dismisses it.
     */
    protected void showProgressDialog() {
        ProgressDialogHelper.show(this, false);
    }

    protected void dismissProgressDialog() {
        ProgressDialogHelper.dismiss();
    }
}
