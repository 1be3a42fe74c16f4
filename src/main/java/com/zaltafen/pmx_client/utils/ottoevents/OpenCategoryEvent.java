package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.profile.Category;

/**
 * Asks the kiosk to show the covers of a category.
 */
public class OpenCategoryEvent {

    /**
     * The category whose covers the kiosk should show. It is fixed when the event is built.
     */
    public final Category mCategory;

    public OpenCategoryEvent(Category category) {
        mCategory = category;
    }
}
