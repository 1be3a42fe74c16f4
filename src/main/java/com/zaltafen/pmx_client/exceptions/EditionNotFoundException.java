/*
 * Checked exception for a missing edition, with or without its edition id in the message.
 */
package com.zaltafen.pmx_client.exceptions;

public class EditionNotFoundException extends Exception {

    public EditionNotFoundException() {
        super("Edition not found");
    }

    public EditionNotFoundException(long editionId) {
        super("Edition not found: " + editionId);
    }
}
