package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.search.SearchResult;

/**
 * Asks the reader to show a search result chosen in the toolbar.
 */
public class ToolbarSearchResultClickedEvent {

    /**
     * The result chosen in the toolbar. It is kept by reference and not copied.
     */
    public final SearchResult mSearchResult;

    public ToolbarSearchResultClickedEvent(SearchResult searchResult) {
        mSearchResult = searchResult;
    }
}
