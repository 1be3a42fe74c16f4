/*
 * Decides whether opening a cover or closing an edition may go ahead, given FileHelper's count of
 * editions on disk and PreferencesHelper's retention count. When allowed, it calls the open-cover
 * listener. When over the limit, it either shows a dialog, if that preference is on, or frees a
 * slot by cancelling or deleting the least recently opened edition and then proceeds. In the
 * dialog, the positive button frees a slot and proceeds, the other button opens settings without
 * proceeding, and the checkbox toggles the dialog preference. Both listeners are optional.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.CompoundButton;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.io.FileHelper;

public class StorageLimitHandler {

	private static final String LOG_TAG = StorageLimitHandler.class.getSimpleName();

	private Context mContext;
	private AutomatikInvokerTaskListener<Void> mOpenCoverListener;
	private AutomatikInvokerTaskListener<Void> mEditionDeletedListener;

	public StorageLimitHandler(Context context) {
		this.mContext = context;
	}

	public void setOpenCoverListener(AutomatikInvokerTaskListener<Void> listener) {
		mOpenCoverListener = listener;
	}

	public void setEditionDeletedListener(AutomatikInvokerTaskListener<Void> editionDeletedListener) {
		this.mEditionDeletedListener = editionDeletedListener;
	}

	/**
	 * Example: the limit is 5 with 5 editions on disk. A cover not yet downloaded triggers the
	 * limit handling, while a downloaded one opens directly.
	 */
	public void handleOpenCover(Cover cover) {
		if (isAllowedToOpenCover(cover)) {
			invokeOpenCoverListener();
		} else {
			handleShowStorageLimitReachedDialog();
		}
	}

	/**
	 * updateDownloadStatus runs first so that isDownloaded reflects the current disk state. A
	 * cover already on disk adds no file, so it is allowed even at the limit.
	 */
	private boolean isAllowedToOpenCover(Cover cover) {
		cover.updateDownloadStatus();
		return FileHelper.getAmountOfEditionsOnDisk() < PreferencesHelper.getAmountOfEditionsToKeep() ||
				cover.isDownloaded();
	}

	private void invokeOpenCoverListener() {
		if (mOpenCoverListener != null) {
			mOpenCoverListener.onTaskFinished(null);
		}
	}

	/**
	 * With the dialog turned off, the slot is freed without asking. A CoverNotFoundException is
	 * only logged, and the listener is still invoked.
	 */
	private void handleShowStorageLimitReachedDialog() {
		if (PreferencesHelper.shouldShowStorageLimitReachedDialog()) {
			showStorageLimitReachedDialog();
		} else {
			tryCancelOrDeleteLeastRecentlyOpenedEdition();
			invokeOpenCoverListener();
		}
	}

	private void showStorageLimitReachedDialog() {
		DialogInterface.OnClickListener buttonListener = createStorageLimitReachedDialogButtonListener();
		CompoundButton.OnCheckedChangeListener checkMarkListener = createStorageLimitReachedDialogCheckMarkListener();

		DialogHelper.showDialogWithCheckBox(mContext, R.string.alert_dialog_should_delete_edition_title, R.string.alert_dialog_should_delete_edition_message, R.string.ok, R.string.go_to_settings, R.string.dont_show_dialog_again, buttonListener, checkMarkListener);
	}

	private DialogInterface.OnClickListener createStorageLimitReachedDialogButtonListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handleClickOnStorageLimitReachedDialog(which);
			}
		};
	}

	private CompoundButton.OnCheckedChangeListener createStorageLimitReachedDialogCheckMarkListener() {
		return new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A checked box means the dialog should not show again, so the stored flag is the
				// negation.
				PreferencesHelper.setShowStorageLimitReachedDialog(!isChecked);
			}
		};
	}

	/**
	 * Any button other than positive, not only the settings button, opens settings and leaves the
	 * cover unopened.
	 */
	private void handleClickOnStorageLimitReachedDialog(int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			tryCancelOrDeleteLeastRecentlyOpenedEdition();
			invokeOpenCoverListener();
		} else {
			ActivityLauncher.launchSettingsDialog(mContext);
		}
	}

	private void tryCancelOrDeleteLeastRecentlyOpenedEdition() {
		try {
			cancelOrDeleteLeastRecentlyOpenedEdition();
		} catch (CoverNotFoundException e) {
			Log.e(LOG_TAG, ":: tryCancelOrDeleteLeastRecentlyOpenedEdition ::", e);
		}
	}

	private void cancelOrDeleteLeastRecentlyOpenedEdition() throws CoverNotFoundException {
		DeletionHelper deletionHelper = new DeletionHelper();
		// Passes on the edition-deleted listener, which is null unless setEditionDeletedListener
		// was called.
		deletionHelper.cancelOrDeleteLeastRecentlyOpenedEdition(mEditionDeletedListener);
	}

	/**
	 * On success this calls the same open-cover listener as handleOpenCover.
	 */
	public void handleCloseEdition() {
		if (isAllowedToCloseEdition()) {
			invokeOpenCoverListener();
		} else {
			handleShowStorageLimitReachedDialog();
		}
	}

	/**
	 * The edition just read is already on disk, so reaching the limit exactly is still allowed.
	 */
	private boolean isAllowedToCloseEdition() {
		return FileHelper.getAmountOfEditionsOnDisk() <= PreferencesHelper.getAmountOfEditionsToKeep();
	}
}
