package com.zaltafen.pmx_client.task;

import android.os.AsyncTask;
import android.util.Log;

/**
 * An AsyncTask that reports its steps to a {@link TaskListener}; the callbacks run on the UI thread.
 */
public abstract class BaseTask<Params, Result> extends AsyncTask<Params, Result, Result> {

    protected final String LOG_TAG = getClass().getSimpleName();

    protected TaskListener<Result> mListener;

    /**
     * Progress and result share one type, so a subclass can publish its parsed result to
     * onJsonParsed before it finishes.
     */
    public interface TaskListener<T> {

        void onJsonParsed(T result);

        void onTaskFinished(T result);

        void onTaskFailed();
    }

    public BaseTask(TaskListener<Result> listener) {
        mListener = listener;
    }

    /**
     * Each subclass decides whether a running background step is interrupted.
     */
    public abstract void cancel();

    protected void logException(String message) {
        Log.e(LOG_TAG, message);
    }

    protected void logException(String message, Exception e) {
        Log.e(LOG_TAG, message, e);
    }
}
