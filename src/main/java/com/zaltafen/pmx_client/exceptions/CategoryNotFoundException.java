/*
 * Checked exception for a category id that could not be found, with that id in the message.
 */
package com.zaltafen.pmx_client.exceptions;

public class CategoryNotFoundException extends Exception {

    public CategoryNotFoundException(long categoryId) {
        super("Category not found: " + categoryId);
    }
}
