/*
 * Base event for filtered requests that holds the Category shared by its subclasses.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.profile.Category;

public class SendFilteredRequestEvent {

    public final Category mCategory;

    public SendFilteredRequestEvent(Category category) {
        this.mCategory = category;
    }
}
