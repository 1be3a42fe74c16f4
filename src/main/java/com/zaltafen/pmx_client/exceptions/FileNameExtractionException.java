/*
 * Checked exception for a URL that yields no file name; the URL goes into the message.
 */
package com.zaltafen.pmx_client.exceptions;

public class FileNameExtractionException extends Exception {

    public FileNameExtractionException(String url) {
        super("No file name in url: " + url);
    }
}
