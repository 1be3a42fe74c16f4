package com.zaltafen.server.communication.tools;

/**
 * Callback of a {@link RequestTask}; both methods are called on the UI thread.
 */
public interface RequestListener<Result> {

    /**
     * Called for every 2xx answer and for 304 (not modified, empty body).
     */
    void onResponse(Result response, int statusCode);

    /**
     * Called when the connection fails or the server answers with any other status code.
     */
    void onResponseFailed(Exception e);
}
