/*
 * Frees storage by cancelling edition downloads or deleting edition files, choosing the least
 * recently opened covers from DatabaseHelper. The async methods wrap the same work in an
 * AutomaticInvokerTask run through Utils.executeBackgroundTask, handing it the given listener.
 * cancelOrDeleteAllLeastRecentlyOpenedEditionsOverLimit does its work on the caller's thread.
 */
package com.zaltafen.pmx_client.utils;

import android.util.Log;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.List;

public class DeletionHelper {
    private static final String LOG_TAG = DeletionHelper.class.getSimpleName();

    public void cancelOrDeleteLeastRecentlyOpenedEdition(AutomatikInvokerTaskListener<Void> listener) throws CoverNotFoundException {
        final DownloadManager downloadManager = DownloadManager.getInstance();
        final Cover cover = DatabaseHelper.getLeastRecentlyOpenedCover();
        // A running download is only cancelled here: no deletion task starts, so the listener is
        // not passed on. A queued download is removed from the queue before the background
        // deletion starts.
        if (downloadManager.isDownloadRunning(cover.mEditionId)) {
            downloadManager.cancelEditionDownload(cover.mEditionId);
        }
        else if (downloadManager.isDownloadInQueue(cover.mEditionId)) {
            downloadManager.removeDownloadFromQueue(cover.mEditionId);
            deleteEditionAsync(cover, listener);
        }
        else {
            deleteEditionAsync(cover, listener);
        }
    }

    public void deleteEditionAsync(final Cover cover, final AutomatikInvokerTaskListener<Void> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener){

            @Override
            protected Void doInBackground() throws Exception {
                tryDeleteEdition(cover);
                return null;
            }
        });
    }

    /**
     * Logs and swallows EditionNotFoundException, so the background task and the over-limit loop
     * carry on; other exceptions still propagate.
     */
    private void tryDeleteEdition(final Cover cover) {
        try {
            deleteEdition(cover);
        } catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: tryDeleteEdition ::", e);
        }
    }

    private void deleteEdition(final Cover cover) throws EditionNotFoundException {
        final DownloadManager downloadManager = DownloadManager.getInstance();
        // The cover's edition JSON URL is cleared first; a CoverNotFoundException there is logged
        // and the file handling still proceeds.
        tryRemoveEditionJsonUrlFromCover(cover);
        // An edition that is still downloading or queued is cancelled instead of having its files
        // deleted.
        if (downloadManager.isDownloadRunning(cover.mEditionId) || downloadManager.isDownloadInQueue(cover.mEditionId)) {
            downloadManager.cancelEditionDownload(cover.mEditionId);
        }
        else {
            FileHelper.deleteFile(FileHelper.getPathToEdition(cover.mEditionId));
        }
    }

    private void tryRemoveEditionJsonUrlFromCover(final Cover cover){
        try {
            DatabaseHelper.removeEditionJsonUrlFromCover(cover.mEditionId);
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: tryRemoveEditionJsonUrlFromCover ::", e);
        }
    }

    public void cancelOrDeleteAllLeastRecentlyOpenedEditionsOverLimitAsync(AutomatikInvokerTaskListener<Void> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                cancelOrDeleteAllLeastRecentlyOpenedEditionsOverLimit();
                return null;
            }
        });
    }

    public void cancelOrDeleteAllLeastRecentlyOpenedEditionsOverLimit() {
        final List<Cover> covers = DatabaseHelper.getAllLeastRecentlyOpenedCoversOverLimit();
        // An empty list does nothing, and each cover is handled on its own.
        for (Cover cover : covers) {
            tryDeleteEdition(cover);
        }
    }
}
