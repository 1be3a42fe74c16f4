package com.zaltafen.pmx_client.exceptions;

public class PageNotFoundException extends Exception {

    public PageNotFoundException() {
        super("Page not found");
    }

    /**
     * @param page The id or index that was looked up.
     */
    public PageNotFoundException(long page) {
        super("Page not found: " + page);
    }

    /**
     * For lookups not keyed by a number; message is used as is.
     */
    public PageNotFoundException(String message) {
        super(message);
    }
}
