/*
 * GET variant of HttpRequest that only fixes the method name.
 */
package com.zaltafen.server.communication.requests;

public class GetRequest extends HttpRequest {

    public GetRequest(String url) {
        super(url, "GET");
    }
}
