/*
 * Handles the buttons and the dismissal of a dialog shown when the chosen editions count reaches
 * the storage limit, tied to the seek bar that picks that count. The positive button stores the
 * index captured at construction in preferences and removes the over-limit editions in the
 * background behind a progress dialog. Any other button, or a dismissal with no click, animates
 * the seek bar back to the index stored in preferences. mClickedButton links onClick and onDismiss
 * so that a click is not followed by a second revert when the dialog closes.
 */
package com.zaltafen.pmx_client.listener;

import android.content.DialogInterface;

import com.zaltafen.pmx_client.utils.DeletionHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.views.SnappingSeekBar;

public class StorageLimitReachedDialogHandler implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    private SnappingSeekBar mEditionsCountSeekBar;
    /**
     * Captured once in the constructor, so later moves of the seek bar are not seen by this
     * handler.
     */
    private int mItemIndex;
    private int mClickedButton;

    public StorageLimitReachedDialogHandler(SnappingSeekBar editionsCountSeekBar) {
        mEditionsCountSeekBar = editionsCountSeekBar;
        mItemIndex = editionsCountSeekBar.getSelectedItemIndex();
        // -3 marks that no button has been clicked yet
        mClickedButton = -3;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mClickedButton = which;
        handleClickOnStorageLimitReachedDialog(which);
    }

    private void handleClickOnStorageLimitReachedDialog(int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            // The new index is stored before deletion starts, and the progress dialog is dismissed
            // only when the background task reports it has finished.
            PreferencesHelper.setEditionsCountSeekbarIndex(mItemIndex);
            cancelOrDeleteAllLeastRecentlyOpenedEditionsOverLimitAsync();
        } else {
            handleStorageLimitReachedDialogCancelled();
        }
    }

    private void cancelOrDeleteAllLeastRecentlyOpenedEditionsOverLimitAsync() {
        ProgressDialogHelper.show(mEditionsCountSeekBar.getContext(), false);
        new DeletionHelper().cancelOrDeleteAllLeastRecentlyOpenedEditionsOverLimitAsync(new AutomatikInvokerTaskListener<Void>() {

            @Override
            public void onTaskFinished(Void result) {
                ProgressDialogHelper.dismiss();
            }
        });
    }

    private void handleStorageLimitReachedDialogCancelled() {
        // Reverts to the last stored index, which the positive button would otherwise have
        // replaced.
        mEditionsCountSeekBar.setProgressToIndexAnimated(PreferencesHelper.getEditionsCountSeekbarIndex());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Android calls onDismiss after a button's onClick, so a clicked dialog takes the else
        // branch and only resets the marker; a dismissal with no click, such as the back key,
        // counts as a cancel.
        if (mClickedButton == -3) {
            handleStorageLimitReachedDialogCancelled();
        } else {
            mClickedButton = -3;
        }
    }

}
