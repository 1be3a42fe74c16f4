/*
 * Runs a BaseRequest off the main thread: doInBackground calls execute, and any exception is
 * logged and kept in mException while the result becomes null. onPostExecute then passes the
 * listener, if one was given, either that failure or the result with the request's status code.
 * Without a listener the request still runs, but nothing is reported.
 */
package com.zaltafen.server.communication.tools;

import android.os.AsyncTask;

import com.zaltafen.server.communication.requests.BaseRequest;

/**
 * Sends a request in the background and reports the answer to its listener on the UI thread.
 */
public class RequestTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    private final BaseRequest<Params, Result> mRequest;
    private final RequestListener<Result> mListener;
    private Exception mException;

    public RequestTask(BaseRequest<Params, Result> request) {
        this(request, null);
    }

    public RequestTask(BaseRequest<Params, Result> request, RequestListener<Result> listener) {
        mRequest = request;
        mListener = listener;
    }

    @Override
    protected Result doInBackground(Params... params) {
        try {
            return mRequest.execute(params);
        } catch (Exception e) {
            DebugLogger.e(":: doInBackground :: " + mRequest.getUrl(), e);
            mException = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (mListener == null) {
            return;
        }
        if (mException != null) {
            mListener.onResponseFailed(mException);
        } else {
            mListener.onResponse(result, mRequest.getStatusCode());
        }
    }

    public boolean isRunning() {
        // Counts a task as running while it is pending or running and not cancelled.
        return getStatus() != Status.FINISHED && !isCancelled();
    }

    public String getRequestUrl() {
        return mRequest.getUrl();
    }
}
