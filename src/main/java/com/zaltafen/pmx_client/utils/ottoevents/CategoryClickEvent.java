/*
 * Wraps a Category and the IconButton for it as one immutable bus event. Its getters read the
 * category's mId and mName directly, so the category must be non-null.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.views.IconButton;

public class CategoryClickEvent {

    public final Category mCategory;
    public final IconButton mCategoryButton;

    public CategoryClickEvent(Category category, IconButton categoryButton) {
        mCategory = category;
        mCategoryButton = categoryButton;
    }

    public long getCategoryId() {
        return mCategory.mId;
    }

    public String getCategoryName() {
        return mCategory.mName;
    }
}
