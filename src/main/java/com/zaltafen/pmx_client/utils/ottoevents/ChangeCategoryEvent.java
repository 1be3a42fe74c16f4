/*
 * Immutable bus event that carries one Category. Its id and name getters read mId and mName, so a
 * null category fails there.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.profile.Category;

public class ChangeCategoryEvent {

    public final Category mCategory;

    public ChangeCategoryEvent(Category category) {
        mCategory = category;
    }

    public long getCategoryId() {
        return mCategory.mId;
    }

    public String getCategoryName() {
        return mCategory.mName;
    }
}
