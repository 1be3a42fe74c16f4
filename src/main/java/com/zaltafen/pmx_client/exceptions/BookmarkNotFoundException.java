/*
 * Checked exception for a missing bookmark, either general or for a given page whose id goes into
 * the message.
 */
package com.zaltafen.pmx_client.exceptions;

import com.zaltafen.pmx_client.models.edition.Page;

public class BookmarkNotFoundException extends Exception {

    public BookmarkNotFoundException() {
        super("Bookmark not found");
    }

    public BookmarkNotFoundException(Page page) {
        // The page must not be null, because its id is read to build the message.
        super("No bookmark for page " + page.mId);
    }
}
