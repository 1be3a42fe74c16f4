/*
 * Checked exception raised when there is no screen view to capture.
 */
package com.zaltafen.pmx_client.exceptions;

public class ScreenViewIsNullException extends Exception {

    public ScreenViewIsNullException() {
        super("No screen view to capture");
    }
}
