/*
 * Turns search hits in the open edition into toolbar rows: the one-based page is the title and the
 * article's plain text is the subtitle. Hits have no thumbnail, so the base adapter hides the
 * image.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.text.Html;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.models.search.SearchResult;

import java.util.ArrayList;

/**
 * Toolbar tab with the search hits in the edition: the article text and its page.
 */
public class ToolbarSearchAdapter extends BaseToolbarAdapter<SearchResult> {

    public ToolbarSearchAdapter() {
        // The tab starts empty; hits arrive later through setItems, which also redraws the list.
        super(new ArrayList<SearchResult>());
    }

    @Override
    protected String getItemTitle(Context context, SearchResult searchResult) {
        // Adds 1 to the zero-based mPageIndex for display.
        return context.getString(R.string.toolbar_page_number, searchResult.mPageIndex + 1);
    }

    @Override
    protected String getItemSubtitle(Context context, SearchResult searchResult) {
        // HTML is stripped so the subtitle shows plain text; a null article gives an empty
        // subtitle.
        return searchResult.mArticleText == null ? "" : Html.fromHtml(searchResult.mArticleText).toString().trim();
    }

    @Override
    public int getTitle() {
        return R.string.toolbar_title_search;
    }

    @Override
    public ToolbarAdapterType getAdapterType() {
        return ToolbarAdapterType.SEARCH;
    }

    @Override
    public int getToolbarIconId() {
        return R.id.toolbar_button_search;
    }
}
