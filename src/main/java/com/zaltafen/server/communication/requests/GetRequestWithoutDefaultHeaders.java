package com.zaltafen.server.communication.requests;

import java.net.HttpURLConnection;

/**
 * GET without token, user agent and If-None-Match, e.g. for files on a CDN.
 */
public class GetRequestWithoutDefaultHeaders extends GetRequest {

    public GetRequestWithoutDefaultHeaders(String url) {
        super(url);
    }

    /**
     * Left empty, so neither the auth token, the user agent nor If-None-Match is sent. Without
     * If-None-Match, no 304 is asked for.
     */
    @Override
    protected void addDefaultHeaders(HttpURLConnection connection) {
    }

    /**
     * Without If-None-Match the ETag would never be read.
     */
    @Override
    protected void storeETag(HttpURLConnection connection) {
    }
}
