package com.zaltafen.server.communication.requests;

import java.io.IOException;

/**
 * A request to one URL; execute runs on a background thread and sets the status code.
 */
public abstract class BaseRequest<Params, Result> {

    protected final String mUrl;
    /**
     * Stays 0 until execute has received a response.
     */
    protected int mStatusCode;

    protected BaseRequest(String url) {
        mUrl = url;
    }

    /**
     * Params meaning depends on the subclass. HttpRequest hands them to writeBody.
     */
    public abstract Result execute(Params[] params) throws IOException;

    public String getUrl() {
        return mUrl;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
