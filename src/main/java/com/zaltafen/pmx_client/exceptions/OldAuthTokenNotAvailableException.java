/*
 * Checked exception raised when no auth token from an older app version is available.
 */
package com.zaltafen.pmx_client.exceptions;

public class OldAuthTokenNotAvailableException extends Exception {

    public OldAuthTokenNotAvailableException() {
        super("No auth token of an old app version");
    }
}
