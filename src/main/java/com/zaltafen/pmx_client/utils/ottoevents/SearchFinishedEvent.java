/*
 * Bus event that hands the result list of a finished search to subscribers; the list is stored as
 * passed, without a copy.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.search.SearchResult;
import java.util.List;

/**
 * Carries the results of a finished search.
 */
public class SearchFinishedEvent {

    public final List<SearchResult> mSearchResults;

    public SearchFinishedEvent(List<SearchResult> searchResults) {
        mSearchResults = searchResults;
    }
}
