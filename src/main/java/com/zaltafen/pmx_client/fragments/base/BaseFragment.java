/*
 * Each helper forwards to a static utility, passing either this fragment or mContext. mContext is
 * the only state kept here, so subclasses can call these helpers at any point after attachment.
 */
package com.zaltafen.pmx_client.fragments.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.Toaster;

/**
 * Base of the app's fragments: the attached activity as mContext, event bus registration, the
 * shared progress dialog and toasts.
 */
public class BaseFragment extends Fragment {

    /**
     * Null until onAttach runs, so the dialog calls and subclass getString calls only work while
     * the fragment is attached.
     */
    protected Context mContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    protected void tryRegisterEventBus() {
        EventBusProvider.tryRegister(this);
    }

    protected void tryUnregisterEventBus() {
        EventBusProvider.tryUnregister(this);
    }

    protected void showProgressDialog() {
        // false makes the dialog non-cancelable; showCancelableProgressDialog passes true instead.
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
