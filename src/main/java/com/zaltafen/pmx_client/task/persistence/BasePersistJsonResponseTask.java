package com.zaltafen.pmx_client.task.persistence;

import com.zaltafen.pmx_client.task.BaseTask;

import java.io.Reader;

/**
 * Parses a server response in the background, tells the listener about the parsed object, then
 * persists it. A failure to parse or persist ends in onTaskFailed.
 */
public abstract class BasePersistJsonResponseTask<T> extends BaseTask<Reader, T> {

    public BasePersistJsonResponseTask(TaskListener<T> listener) {
        super(listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected T doInBackground(Reader... responseReaders) {
        try {
            T result = parseJson(responseReaders[0]);
            // Published before persisting, so the listener can show the data while it is still
            // being stored.
            publishProgress(result);
            persistJson(result);
            return result;
        } catch (Exception e) {
            logException(":: doInBackground ::", e);
            // A null result is the failure signal, so a parser that returns null also ends in
            // onTaskFailed.
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(T... results) {
        mListener.onJsonParsed(results[0]);
    }

    @Override
    protected void onPostExecute(T result) {
        if (result == null) {
            mListener.onTaskFailed();
        } else {
            mListener.onTaskFinished(result);
        }
    }

    @Override
    public void cancel() {
        // After a cancel no finish or fail callback follows, because AsyncTask then calls
        // onCancelled instead of onPostExecute.
        cancel(true);
    }

    protected abstract T parseJson(Reader responseReader) throws Exception;

    protected abstract void persistJson(T result) throws Exception;
}
