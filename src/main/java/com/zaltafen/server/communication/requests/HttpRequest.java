package com.zaltafen.server.communication.requests;

import android.text.TextUtils;

import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.tools.ETagCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP exchange shared by GET and POST: default headers, If-None-Match and ETag, status check.
 * The answer body is read completely, so the returned Reader stays usable on any thread.
 */
public abstract class HttpRequest extends BaseRequest<String, Reader> {

    public static final String HEADER_AUTH_TOKEN = "X-Auth-Token";
    private static final int TIMEOUT_MILLIS = 30000;

    private final String mMethod;

    protected HttpRequest(String url, String method) {
        super(url);
        mMethod = method;
    }

    /**
     * Any status other than 2xx and 304 throws, so the task reports it as a failure.
     */
    @Override
    public Reader execute(String[] params) throws IOException {
        // A new connection on every execute call.
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            connection.setRequestMethod(mMethod);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Headers go on before the body, because request properties cannot be set once the
            // connection has started.
            addDefaultHeaders(connection);
            writeBody(connection, params);

            // Sends the request if writing the body has not already done so.
            mStatusCode = connection.getResponseCode();
            if (mStatusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // 304 means the content cached for the stored ETag is still current. The caller
                // gets an empty body, and the ETag is kept.
                return new StringReader("");
            }
            // The message carries code, reason and URL.
            if (mStatusCode < 200 || mStatusCode >= 300) {
                throw new IOException("HTTP " + mStatusCode + " " + connection.getResponseMessage() + ": " + mUrl);
            }
            // Stored only after the status check, so an error answer never replaces a stored ETag.
            storeETag(connection);
            // The whole body is read before the finally block disconnects.
            return new StringReader(readBody(connection.getInputStream()));
        } finally {
            // Runs after the body is read and also on every exception.
            connection.disconnect();
        }
    }

    protected void addDefaultHeaders(HttpURLConnection connection) {
        addAuthTokenAndUserAgent(connection);
        String eTag = ETagCache.getETag(mUrl);
        if (eTag != null) {
            connection.setRequestProperty("If-None-Match", eTag);
        }
    }

    /**
     * Also used for the app's file downloads.
     */
    public static void addAuthTokenAndUserAgent(HttpURLConnection connection) {
        String authToken = ServerHelper.getAuthToken();
        // The token header is left out when no token is known. The user agent is always sent.
        if (!TextUtils.isEmpty(authToken)) {
            connection.setRequestProperty(HEADER_AUTH_TOKEN, authToken);
        }
        connection.setRequestProperty("User-Agent", ServerHelper.getUserAgent());
    }

    /**
     * The ETag is sent back as If-None-Match by the next request for the URL.
     */
    protected void storeETag(HttpURLConnection connection) {
        String eTag = connection.getHeaderField("ETag");
        if (eTag != null) {
            ETagCache.putETag(mUrl, eTag);
        }
    }

    /**
     * GET sends no body; its parameters are ignored.
     */
    protected void writeBody(HttpURLConnection connection, String[] params) throws IOException {
    }

    private static String readBody(InputStream inputStream) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        try {
            while ((count = inputStream.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
        } finally {
            // Closed even when reading fails.
            inputStream.close();
        }
        // Always decoded as UTF-8, whatever charset the response declares.
        return body.toString("UTF-8");
    }
}
