package com.zaltafen.pmx_client.updaters;

import android.util.Log;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.net.HttpURLConnection;

/**
 * Requests data from the server and persists the answer with a task, reporting every step to an
 * {@link UpdateListener} on the UI thread. A 304 answer becomes onNothingDidChange.
 */
public abstract class BaseUpdater<T> implements RequestListener<Reader>, BaseTask.TaskListener<T> {

    private static final String LOG_TAG = BaseUpdater.class.getSimpleName();

    protected UpdateListener<T> mUpdateListener;

    public BaseUpdater(UpdateListener<T> updateListener) {
        mUpdateListener = updateListener;
    }

    /**
     * Answers arrive in onResponse or onResponseFailed. Storing is then reported through
     * onJsonParsed and then onDatabaseUpdated or onDatabaseUpdateFailed.
     */
    public void requestUpdate() {
        sendRequest();
    }

    /* =============================================================== *
     *                         REQUEST LISTENER
     * =============================================================== */
    @Override
    public void onResponse(Reader responseReader, int responseCode) {
        // A 304 starts no task, so neither onJsonParsed nor onDatabaseUpdated follows.
        if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            mUpdateListener.onNothingDidChange();
        } else {
            // Each answer gets a new task, and the reader is consumed on its background thread.
            Utils.executeBackgroundTask(getPersistResponseTask(), responseReader);
        }
    }

    @Override
    public void onResponseFailed(Exception e) {
        Log.e(LOG_TAG, ":: onResponseFailed ::", e);
        // The message may be null for an exception without one.
        mUpdateListener.onResponseFailed(e.getMessage());
    }

    /* =============================================================== *
     *                           TASK LISTENER
     * =============================================================== */
    @Override
    public void onJsonParsed(T result) {
        mUpdateListener.onJsonParsed(result);
    }

    @Override
    public void onTaskFinished(T result) {
        mUpdateListener.onDatabaseUpdated(result);
    }

    /**
     * The ETag of the request is dropped, so the next update is not answered "not modified" while
     * the data was never stored.
     */
    @Override
    public void onTaskFailed() {
        tryRemoveETag();
        mUpdateListener.onDatabaseUpdateFailed();
    }

    private void tryRemoveETag() {
        try {
            // The ETag is removed by URL, so getRequestUrl must return the URL the request was
            // sent to.
            ETagCache.removeETag(getRequestUrl());
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryRemoveETag ::", e);
        }
    }

    protected abstract void sendRequest();

    protected abstract BasePersistJsonResponseTask<T> getPersistResponseTask();

    /**
     * May throw. tryRemoveETag then only logs it.
     */
    protected abstract String getRequestUrl() throws Exception;
}
