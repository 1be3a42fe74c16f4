package com.zaltafen.pmx_client.fragments.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.Toaster;

/**
 * Base of the app's fragments: the attached activity as mContext, event bus registration, the
 * shared progress dialog and toasts.
 */
public class BaseFragment extends Fragment {

    private static final String LOG_TAG = BaseFragment.class.getSimpleName();

    protected Context mContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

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

    protected void showProgressDialog() {
        ProgressDialogHelper.show(mContext, false);
    }

    protected void showCancelableProgressDialog() {
        ProgressDialogHelper.show(mContext, true);
    }

    protected void dismissProgressDialog() {
        ProgressDialogHelper.dismiss();
    }

    protected void toastLong(int resId) {
        Toaster.toastLong(resId);
    }

    protected void toastLong(int resId, String formatArg) {
        Toaster.toastLong(resId, formatArg);
    }

    protected void toastLong(String text) {
        Toaster.toastLong(text);
    }

    protected void toastShort(int resId) {
        Toaster.toastShort(resId);
    }
}
