package com.zaltafen.pmx_client.listener;

/**
 * Callback of an updater: request, parsing and persisting of a server response.
 */
public interface UpdateListener<T> {

    /**
     * Called once the response is parsed; onDatabaseUpdated or onDatabaseUpdateFailed reports the
     * persisting.
     */
    void onJsonParsed(T result);

    void onDatabaseUpdated(T result);

    void onDatabaseUpdateFailed();

    void onResponseFailed(String message);

    /**
     * The server answered that the data did not change (304).
     */
    void onNothingDidChange();
}
