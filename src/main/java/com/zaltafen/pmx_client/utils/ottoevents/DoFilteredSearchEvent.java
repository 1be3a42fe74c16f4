/*
 * Bus event that adds a FilteredSearchPhrase to the category kept by SendFilteredRequestEvent.
 * Unlike the category, the phrase field is public and not final.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.search.FilteredSearchPhrase;

public class DoFilteredSearchEvent extends SendFilteredRequestEvent {

    public FilteredSearchPhrase mFilteredSearchPhrase;

    public DoFilteredSearchEvent(Category category, FilteredSearchPhrase filteredSearchPhrase) {
        super(category);
        this.mFilteredSearchPhrase = filteredSearchPhrase;
    }
}
