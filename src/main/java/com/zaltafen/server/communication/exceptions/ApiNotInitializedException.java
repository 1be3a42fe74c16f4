package com.zaltafen.server.communication.exceptions;

/**
 * Thrown when an API URL is asked for before the base URL or the profile links are known.
 */
public class ApiNotInitializedException extends Exception {

    /**
     * Checked exception; the message names the missing link or base URL.
     */
    public ApiNotInitializedException(String message) {
        super(message);
    }
}
