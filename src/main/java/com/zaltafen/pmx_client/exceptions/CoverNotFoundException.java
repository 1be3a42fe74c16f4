/*
 * Checked exception for a missing cover, with or without the edition id in the message.
 */
package com.zaltafen.pmx_client.exceptions;

public class CoverNotFoundException extends Exception {

    public CoverNotFoundException() {
        super("Cover not found");
    }

    public CoverNotFoundException(long editionId) {
        super("Cover not found: " + editionId);
    }
}
