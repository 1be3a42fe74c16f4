/*
 * Runs two stages on one singleton. An edition update, guarded by mUpdatingCover, requests the
 * edition-request URL, then the edition JSON, then parses and replaces the stored edition on a
 * background task. A file stage queues edition ids in mEditionQueue and lets one FileDownloadTask
 * at a time drain mFileJobs for the head edition. The update reaches the file stage through
 * queueEditionFiles, also when a stored edition is reused. Queue state is guarded by the instance
 * lock and the job list by its own lock, since the background thread polls it.
 */
package com.zaltafen.pmx_client.utils.download;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.listener.DownloadListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.EditionDownloadResponse;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.models.edition.widgetdata.WidgetDataHolder;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadCancelledEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadInitializedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionPersistingFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionRequestFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionUpdatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailCreatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadedEvent;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.requests.HttpRequest;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Loads editions: the edition request gives the URL of the edition JSON, the JSON gives the pages
 * and widgets, which are stored, and then their files are downloaded one edition after another.
 * Every step is reported on the event bus. Files are only loaded automatically where downloads are
 * allowed (Wi-Fi only setting); a single page or widget asked for by the user is always loaded.
 */
public class DownloadManager {

    private static final String LOG_TAG = DownloadManager.class.getSimpleName();
    /**
     * 30 seconds, used for both the connect and the read timeout of each file.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Created lazily by getInstance; queue and update state live here for the process.
     */
    private static DownloadManager sInstance;

    /* Editions with files to download; the first one is the one downloading. */
    private final LinkedList<Long> mEditionQueue = new LinkedList<Long>();
    /* Pages and widgets still to download for the first edition of the queue. */
    private final LinkedList<Object> mFileJobs = new LinkedList<Object>();
    /**
     * Non-null means the head of mEditionQueue is downloading; at most one task exists at a time.
     */
    private FileDownloadTask mFileDownloadTask;
    /**
     * Non-null while an edition update runs; only answers for an edition with this id are
     * processed.
     */
    private Cover mUpdatingCover;
    /**
     * When false, a parsed edition is not stored and the update ends as a persisting failure.
     */
    private boolean mIsPersistingEnabled;

    public static synchronized DownloadManager getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadManager();
        }
        return sInstance;
    }

    /* ===================================================================== *
     *                         EDITION REQUEST AND JSON
     * ===================================================================== */

    public void setPersistingEnabled(boolean isPersistingEnabled) {
        mIsPersistingEnabled = isPersistingEnabled;
    }

    /**
     * Without network the stored edition is shown as it is.
     */
    public void startEditionDownloadAsyncIfNetwork(Cover cover) {
        // A null cover does nothing and posts no event.
        if (cover == null) {
            return;
        }
        if (!NetworkHelper.isNetworkAvailable()) {
            // Offline: the stored edition is announced and its files queued, or a toast shows if
            // none is stored.
            handleEditionNotChanged(cover.mEditionId);
        } else if (!isEditionUpdaterRunning()) {
            // Set before sending so the listener's isUpdating check passes for this cover.
            mUpdatingCover = cover;
            ServerHelper.sendEditionRequestUrlRequest(cover.mEditionRequestUrl, createEditionRequestListener(cover));
        }
    }

    public boolean isEditionUpdaterRunning() {
        return mUpdatingCover != null;
    }

    /**
     * The answers of a running update are dropped; files already queued still download.
     */
    public void cancelEditionUpdaterIfRunning() {
        mUpdatingCover = null;
    }

    /**
     * By edition, so that an answer to an earlier reader's request for the same edition still counts.
     */
    private boolean isUpdating(Cover cover) {
        return mUpdatingCover != null && mUpdatingCover.mEditionId == cover.mEditionId;
    }

    private RequestListener<Reader> createEditionRequestListener(final Cover cover) {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader reader, int statusCode) {
                // An answer after a cancel, or while another edition updates, is ignored.
                if (isUpdating(cover)) {
                    handleEditionRequestResponse(cover, reader, statusCode);
                }
            }

            @Override
            public void onResponseFailed(Exception e) {
                if (isUpdating(cover)) {
                    handleEditionRequestFailed(cover, e.getMessage());
                }
            }
        };
    }

    private void handleEditionRequestResponse(Cover cover, Reader reader, int statusCode) {
        // Any status other than 304 is parsed as a fresh answer.
        if (statusCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
            tryHandleEditionRequestResponse(cover, reader);
        } else if (DatabaseHelper.isEditionInDatabase(cover.mEditionId)) {
            // Cleared before reusing the stored edition, so a new update can start from the events
            // posted below.
            mUpdatingCover = null;
            handleEditionNotChanged(cover.mEditionId);
        } else {
            // The answer that the ETag belongs to was dropped before the edition was stored.
            ETagCache.removeETag(cover.mEditionRequestUrl);
            // Sent again without the ETag so the server answers in full; the same cover stays the
            // updating one.
            ServerHelper.sendEditionRequestUrlRequest(cover.mEditionRequestUrl, createEditionRequestListener(cover));
        }
    }

    private void tryHandleEditionRequestResponse(Cover cover, Reader reader) {
        try {
            EditionDownloadResponse response = GsonHelper.parseEditionDownloadResponseFromReader(reader);
            // A parse failure and a response without a JSON URL both end in
            // handleEditionRequestFailed.
            handleEditionJsonUrl(cover, response.mEditionJsonUrl);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryHandleEditionRequestResponse ::", e);
            handleEditionRequestFailed(cover, e.getMessage());
        }
    }

    /**
     * The JSON URL changes with the edition's content (e.g. preview or full); the same URL as
     * last time means the stored edition is still valid.
     */
    private void handleEditionJsonUrl(Cover cover, String editionJsonUrl) throws Exception {
        if (TextUtils.isEmpty(editionJsonUrl)) {
            throw new IOException("no edition JSON URL");
        }
        // Both must hold: an unchanged URL with no stored edition still loads the JSON.
        if (editionJsonUrl.equals(cover.mEditionJsonUrl) && DatabaseHelper.isEditionInDatabase(cover.mEditionId)) {
            mUpdatingCover = null;
            handleEditionNotChanged(cover.mEditionId);
        } else if (!ServerHelper.isEditionJsonRequestRunning(editionJsonUrl)) {
            ServerHelper.sendEditionJsonRequest(editionJsonUrl, createEditionJsonListener(cover, editionJsonUrl));
        }
    }

    private RequestListener<Reader> createEditionJsonListener(final Cover cover, final String editionJsonUrl) {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader reader, int statusCode) {
                if (isUpdating(cover)) {
                    // The reader is handed to a background task, so parsing and database writes
                    // run off the calling thread.
                    tryParseAndPersistEditionAsync(cover, editionJsonUrl, reader);
                }
            }

            @Override
            public void onResponseFailed(Exception e) {
                if (isUpdating(cover)) {
                    handleEditionRequestFailed(cover, e.getMessage());
                }
            }
        };
    }

    private void handleEditionRequestFailed(Cover cover, String message) {
        // Cleared first so a later call can start a new update.
        mUpdatingCover = null;
        // The failure is posted even when a stored edition then follows with
        // EditionDidNotChangeEvent.
        EventBusProvider.getInstance().post(new EditionRequestFailedEvent(cover.mEditionId, message));
        // A stored edition is still shown.
        if (DatabaseHelper.isEditionInDatabase(cover.mEditionId)) {
            handleEditionNotChanged(cover.mEditionId);
        }
    }

    private void handleEditionNotChanged(long editionId) {
        try {
            // Throws when the edition was never stored; then no event is posted and nothing is
            // queued.
            Edition edition = DatabaseHelper.getEdition(editionId);
            EventBusProvider.getInstance().post(new EditionDidNotChangeEvent(edition));
            // A reused edition still gets its missing files downloaded.
            queueEditionFiles(editionId);
        } catch (EditionNotFoundException e) {
            Log.w(LOG_TAG, ":: handleEditionNotChanged ::" + e.getMessage());
            Toaster.toastLong(R.string.toast_no_internet_connection);
        }
    }

    private void tryParseAndPersistEditionAsync(final Cover cover, final String editionJsonUrl, final Reader reader) {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, Edition>() {
            @Override
            protected Edition doInBackground(Void... params) {
                try {
                    // Any exception, including a database failure midway, becomes null and is
                    // reported as EditionPersistingFailedEvent.
                    return parseAndPersistEdition(cover, editionJsonUrl, reader);
                } catch (Exception e) {
                    Log.e(LOG_TAG, ":: parseAndPersistEdition ::", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Edition edition) {
                // Runs on the main thread after the background work.
                handleEditionPersisted(cover, edition);
            }
        });
    }

    /**
     * Stores the edition with its pages, widgets and controls in place of the former ones.
     */
    private Edition parseAndPersistEdition(Cover cover, String editionJsonUrl, Reader reader) throws Exception {
        Edition edition = GsonHelper.parseEditionFromReader(reader);
        // The id comes from the cover, not the JSON, so the stored edition keeps the cover's
        // edition id.
        edition.mId = cover.mEditionId;
        // Checked after parsing: with persisting off, or an update cancelled meanwhile, nothing is
        // stored and null is returned.
        if (!mIsPersistingEnabled || !isUpdating(cover)) {
            return null;
        }
        List<Page> pages = edition.getPages();
        // Order matters: the edition row first, then the old pages with their widgets and controls
        // deleted, then the new ones written, so no page of the former edition remains.
        DatabaseHelper.createOrUpdateEditionWithCurrentPage(edition);
        deletePagesOfEdition(edition.mId);
        DatabaseAdapter database = DatabaseAdapter.getInstance();
        for (Page page : pages) {
            // Each page points back to the edition so the DAO stores the link.
            page.mEdition = edition;
            database.getPagesDao().createOrUpdate(page);
            for (Widget widget : page.getWidgets()) {
                persistWidget(widget, page);
            }
        }
        // Stored only after all pages are written; a failure before this leaves the old URL, so
        // the next update loads the JSON again.
        DatabaseHelper.updateCoverWithEditionJsonUrl(cover.mEditionId, editionJsonUrl);
        // Also updates the caller's cover, so a later check in handleEditionJsonUrl sees the new
        // URL.
        cover.mEditionJsonUrl = editionJsonUrl;
        // Re-read from the database so the posted events carry the stored form.
        return DatabaseHelper.getEdition(edition.mId);
    }

    private void deletePagesOfEdition(long editionId) {
        DatabaseAdapter database = DatabaseAdapter.getInstance();
        for (Page page : DatabaseHelper.getPagesOfEdition(editionId)) {
            for (Widget widget : DatabaseHelper.getAllWidgetsOfPage(page.mId)) {
                // Children are deleted first: controls before their widget, widgets before their
                // page.
                database.getWidgetControlsDao().delete(DatabaseHelper.getWidgetControlsOfWidget(widget.mId));
                database.getWidgetsDao().delete(widget);
            }
            database.getPagesDao().delete(page);
        }
    }

    private void persistWidget(Widget widget, Page page) {
        widget.mPage = page;
        WidgetDataHolder dataHolder = widget.mDataHolder;
        if (dataHolder != null) {
            // Shared and specific data are stored before the holder that refers to them.
            if (dataHolder.mSharedData != null) {
                DatabaseHelper.createOrUpdateSharedWidgetData(dataHolder.mSharedData);
            }
            if (dataHolder.mSpecificData != null) {
                DatabaseHelper.createOrUpdateSpecificWidgetData(dataHolder.mSpecificData);
            }
            DatabaseHelper.createOrUpdateWidgetDataHolder(dataHolder);
        }
        // Stored after its data holder and before its controls, which refer to it.
        DatabaseAdapter.getInstance().getWidgetsDao().createOrUpdate(widget);
        for (WidgetControl widgetControl : widget.getWidgetControls()) {
            widgetControl.mWidget = widget;
            // create rather than createOrUpdate, since the former controls were deleted in
            // deletePagesOfEdition.
            DatabaseAdapter.getInstance().getWidgetControlsDao().create(widgetControl);
        }
    }

    private void handleEditionPersisted(Cover cover, Edition edition) {
        // An update cancelled while the task ran posts nothing.
        if (!isUpdating(cover)) {
            return;
        }
        mUpdatingCover = null;
        // Null covers a parse or database failure as well as persisting being off.
        if (edition == null) {
            EventBusProvider.getInstance().post(new EditionPersistingFailedEvent(cover.mEditionId));
            return;
        }
        // Parsed and updated events come before the files are queued, so listeners see the edition
        // before its download events.
        EventBusProvider.getInstance().post(new EditionParsedEvent(edition));
        EventBusProvider.getInstance().post(new EditionUpdatedEvent(edition.mId));
        queueEditionFiles(edition.mId);
    }

    /* ===================================================================== *
     *                              EDITION FILES
     * ===================================================================== */

    public boolean isDownloadAllowed() {
        // Allowed when the Wi-Fi-only setting is off, or when it is on and Wi-Fi is connected.
        return !PreferencesHelper.isDownloadOnlyViaWifi() || NetworkHelper.isConnectedToWifi();
    }

    public synchronized boolean isDownloadRunning(long editionId) {
        // Running means a task exists and this edition heads the queue; editions waiting behind it
        // are not running.
        return mFileDownloadTask != null && !mEditionQueue.isEmpty() && mEditionQueue.getFirst() == editionId;
    }

    public synchronized boolean isDownloadInQueue(long editionId) {
        return mEditionQueue.contains(editionId);
    }

    public synchronized List<Long> getDownloadingEditionIds() {
        // A copy, so callers cannot change the queue and their list stays as it was when the queue
        // changes.
        return new ArrayList<Long>(mEditionQueue);
    }

    public synchronized void removeDownloadFromQueue(long editionId) {
        // Stops the task before removal so it does not go on for an edition no longer queued.
        if (isDownloadRunning(editionId)) {
            stopFileDownloadTask();
        }
        // The long is boxed, so remove(Object) drops this id rather than remove(int) dropping an
        // index.
        mEditionQueue.remove(editionId);
    }

    public synchronized void cancelEditionDownload(long editionId) {
        // Read before removal, since removal makes isDownloadRunning false.
        boolean wasRunning = isDownloadRunning(editionId);
        removeDownloadFromQueue(editionId);
        EventBusProvider.getInstance().post(new EditionDownloadCancelledEvent(editionId));
        if (wasRunning) {
            // Only a stopped head starts the next edition; removing a waiting one leaves the
            // running task alone.
            startNextEditionDownloadIfAllowed();
        }
    }

    private synchronized void queueEditionFiles(long editionId) {
        // An id already queued keeps its place and is not added twice.
        if (!mEditionQueue.contains(editionId)) {
            mEditionQueue.add(editionId);
        }
        // Also called for an edition already queued, which starts the head if nothing runs, e.g.
        // after downloads were not allowed earlier.
        startNextEditionDownloadIfAllowed();
    }

    private synchronized void startNextEditionDownloadIfAllowed() {
        // Does nothing while a task runs, on an empty queue, or when the Wi-Fi-only setting
        // forbids it; the queued ids wait for a later call.
        if (mFileDownloadTask != null || mEditionQueue.isEmpty() || !isDownloadAllowed()) {
            return;
        }
        long editionId = mEditionQueue.getFirst();
        // Jobs are filled before the task starts, so its first poll finds them.
        initFileJobs(editionId);
        EventBusProvider.getInstance().post(new EditionDownloadInitializedEvent(editionId));
        mFileDownloadTask = new FileDownloadTask(editionId);
        Utils.executeBackgroundTask(mFileDownloadTask);
    }

    private void initFileJobs(long editionId) {
        // Locked on the list itself because the background task polls it while the main thread may
        // reorder it.
        synchronized (mFileJobs) {
            mFileJobs.clear();
            // Pages first, then downloadable widgets, so pages download before widgets unless
            // reordered.
            mFileJobs.addAll(DatabaseHelper.getPagesOfEdition(editionId));
            try {
                mFileJobs.addAll(DatabaseHelper.getEdition(editionId).getDownloadableWidgets());
            } catch (EditionNotFoundException e) {
                Log.e(LOG_TAG, ":: initFileJobs ::" + e.getMessage());
            }
        }
    }

    private void stopFileDownloadTask() {
        // cancel(true) interrupts the running download; a cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so handleFileDownloadFinished is not reached for it.
        mFileDownloadTask.cancel(true);
        // Cleared at once so startNextEditionDownloadIfAllowed can start a new task.
        mFileDownloadTask = null;
        synchronized (mFileJobs) {
            // Clearing also ends the old task's loop at its next poll.
            mFileJobs.clear();
        }
    }

    /**
     * Moves a page of the downloading edition to the front, e.g. the page just shown.
     */
    public void setPageToHighPriority(long pageId) {
        synchronized (mFileJobs) {
            for (Object job : mFileJobs) {
                // Only pages are moved; no match, e.g. a page already taken or of another edition,
                // leaves the order unchanged.
                if (job instanceof Page && ((Page) job).mId == pageId) {
                    // Removing inside the for-each works because return follows at once; going on
                    // iterating would throw ConcurrentModificationException.
                    mFileJobs.remove(job);
                    mFileJobs.addFirst(job);
                    return;
                }
            }
        }
    }

    private Object pollFileJob() {
        synchronized (mFileJobs) {
            // Removes and returns the head, or null when empty, which ends the task loop.
            return mFileJobs.poll();
        }
    }

    /**
     * Downloads the files of the first edition in the queue, skipping those already on disk.
     */
    private class FileDownloadTask extends AsyncTask<Void, Object, Void> {

        private final long mEditionId;

        FileDownloadTask(long editionId) {
            mEditionId = editionId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Object job;
            // Cancellation is checked before each job, so a cancel takes effect between files.
            while (!isCancelled() && (job = pollFileJob()) != null) {
                // Files already on disk are skipped without any event.
                if (!isOnDisk(job)) {
                    // Job and result reach the main thread together and are unpacked as index 0
                    // and 1.
                    publishProgress(job, downloadJob(job));
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... jobAndResult) {
            // The boolean from downloadJob arrives boxed as a Boolean.
            postFileResult(mEditionId, jobAndResult[0], (Boolean) jobAndResult[1]);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Passes itself so a finish from a replaced task can be recognised.
            handleFileDownloadFinished(this, mEditionId);
        }
    }

    private synchronized void handleFileDownloadFinished(FileDownloadTask task, long editionId) {
        // Only the current task finishes the head; a task that was stopped and replaced changes
        // nothing.
        if (mFileDownloadTask == task) {
            mFileDownloadTask = null;
            // The edition leaves the queue even if some files failed; failures were already posted
            // per file.
            mEditionQueue.remove(editionId);
            EventBusProvider.getInstance().post(new EditionDownloadFinishedEvent(editionId));
            startNextEditionDownloadIfAllowed();
        }
    }

    private static boolean isOnDisk(Object job) {
        try {
            // A failing path lookup counts as not on disk, so the file is downloaded.
            return FileHelper.isFile(job instanceof Page ? ((Page) job).getImagePath() : ((Widget) job).getFilePath());
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean downloadJob(Object job) {
        try {
            if (job instanceof Page) {
                Page page = (Page) job;
                downloadFile(page.mImageUrl, page.getImagePath());
            } else {
                Widget widget = (Widget) job;
                downloadFile(widget.mFileUrl, widget.getFilePath());
            }
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: downloadJob ::", e);
            return false;
        }
    }

    private static void postFileResult(long editionId, Object job, boolean isDownloaded) {
        if (job instanceof Page) {
            long pageId = ((Page) job).mId;
            // Each file posts exactly one success or failure event.
            EventBusProvider.getInstance().post(isDownloaded ? new PageDownloadedEvent(editionId, pageId) : new PageDownloadFailedEvent(editionId, pageId));
            if (isDownloaded) {
                // A downloaded page also reports its thumbnail as created.
                EventBusProvider.getInstance().post(new PageThumbnailCreatedEvent(editionId, pageId));
            }
        } else {
            long widgetId = ((Widget) job).mId;
            EventBusProvider.getInstance().post(isDownloaded ? new WidgetDownloadedEvent(editionId, widgetId) : new WidgetDownloadFailedEvent(editionId, widgetId));
        }
    }

    /**
     * The file is written under a temporary name and renamed when complete, so a file on disk is
     * always whole.
     */
    private static void downloadFile(String url, String path) throws IOException {
        if (TextUtils.isEmpty(url)) {
            // An empty URL fails before any connection is opened.
            throw new IOException("no file URL for " + path);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File file = new File(path);
        // The .part file sits next to the target, so the rename stays in the same directory.
        File partFile = new File(path + ".part");
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Every file request carries the auth token and user agent.
            HttpRequest.addAuthTokenAndUserAgent(connection);
            // Only 200 is accepted; e.g. a 304 or 206 also fails.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + ": " + url);
            }
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
            // copy closes both streams.
            copy(connection.getInputStream(), new FileOutputStream(partFile));
            // A failed rename leaves no file at the target; finally still removes the part file.
            if (!partFile.renameTo(file)) {
                throw new IOException("could not write " + path);
            }
        } finally {
            // Runs on success and failure: after a rename the part file is gone and delete does
            // nothing, after a failure it removes the partial file.
            connection.disconnect();
            //noinspection ResultOfMethodCallIgnored
            partFile.delete();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // 8 KB chunks; read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed whether copying ends or fails.
            in.close();
            out.close();
        }
    }

    /* ===================================================================== *
     *                         SINGLE PAGES AND WIDGETS
     * ===================================================================== */

    public void downloadSeparatePageAsync(final Page page) {
        // No listener: page results come only as bus events.
        downloadSeparateFileAsync(page, null);
    }

    public void downloadSeparateWidgetAsync(Widget widget, DownloadListener downloadListener) {
        downloadSeparateFileAsync(widget, downloadListener);
    }

    private void downloadSeparateFileAsync(final Object job, final DownloadListener downloadListener) {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // A file already on disk counts as downloaded without a request; these jobs bypass
                // the edition queue and the Wi-Fi-only setting.
                return isOnDisk(job) || downloadJob(job);
            }

            @Override
            protected void onPostExecute(Boolean isDownloaded) {
                tryPostSeparateFileResult(job, isDownloaded);
                if (isDownloaded && downloadListener != null) {
                    // Only widgets are passed with a listener, so the cast holds for the calls
                    // made here.
                    downloadListener.onWidgetDownloaded((Widget) job);
                }
            }
        });
    }

    private static void tryPostSeparateFileResult(Object job, boolean isDownloaded) {
        try {
            // The edition id is read from the job's own edition; if that fails the error is only
            // logged and no event is posted.
            long editionId = job instanceof Page ? ((Page) job).getEditionId() : ((Widget) job).getEditionId();
            postFileResult(editionId, job, isDownloaded);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPostSeparateFileResult ::", e);
        }
    }
}
