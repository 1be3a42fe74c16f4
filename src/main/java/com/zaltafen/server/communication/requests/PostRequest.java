/*
 * Sends the first parameter, or an empty string when there is none or it is null, as a UTF-8 JSON
 * body.
 */
package com.zaltafen.server.communication.requests;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * POST with the first parameter as JSON body; without parameters an empty body is sent.
 */
public class PostRequest extends HttpRequest {

    public PostRequest(String url) {
        super(url, "POST");
    }

    @Override
    protected void writeBody(HttpURLConnection connection, String[] params) throws IOException {
        String body = params.length > 0 && params[0] != null ? params[0] : "";
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        // Fixed-length mode declares the encoded byte count rather than the character count and
        // streams without buffering the body, so a two-byte character such as é adds 2 to the
        // length.
        connection.setFixedLengthStreamingMode(bytes.length);
        OutputStream outputStream = connection.getOutputStream();
        try {
            outputStream.write(bytes);
        } finally {
            outputStream.close();
        }
    }
}
