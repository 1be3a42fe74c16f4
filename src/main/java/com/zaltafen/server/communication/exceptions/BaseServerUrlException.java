package com.zaltafen.server.communication.exceptions;

/**
 * Thrown when the profile or account URL cannot be built because base URL, profile id or token is missing.
 */
public class BaseServerUrlException extends Exception {

    /**
     * Checked, so every caller of a profile URL must handle missing settings.
     */
    public BaseServerUrlException(String message) {
        super(message);
    }
}
