/*
 * Search request body that sends the phrase as "query" together with the category id inherited
 * from RequestFilter.
 */
package com.zaltafen.pmx_client.models.search;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.models.RequestFilter;

public class FilteredSearchPhrase extends RequestFilter {

    @SerializedName("query")
    public String mPhrase;

    public FilteredSearchPhrase(String phrase, long categoryId) {
        this.mPhrase = phrase;
        this.mCategoryId = categoryId;
    }
}
