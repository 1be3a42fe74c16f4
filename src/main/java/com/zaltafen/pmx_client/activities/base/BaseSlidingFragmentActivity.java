package com.zaltafen.pmx_client.activities.base;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;

/**
 * Base of the kiosk and the reader: a sliding-menu activity with event bus registration and the
 * shared progress dialog.
 */
public abstract class BaseSlidingFragmentActivity extends SlidingFragmentActivity {

    /**
     * Goes through tryRegister rather than register. Pair each call with tryUnregisterEventBus.
     */
    protected void tryRegisterEventBus() {
        EventBusProvider.tryRegister(this);
    }

    protected void tryUnregisterEventBus() {
        EventBusProvider.tryUnregister(this);
    }

    /**
     * Not cancelable: the task that shows it also dismisses it.
     */
    protected void showProgressDialog() {
        ProgressDialogHelper.show(this, false);
    }

    /**
     * Takes no activity, so it dismisses whichever dialog ProgressDialogHelper is showing.
     */
    protected void dismissProgressDialog() {
        ProgressDialogHelper.dismiss();
    }
}
