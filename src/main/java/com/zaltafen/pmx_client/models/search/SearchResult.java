package com.zaltafen.pmx_client.models.search;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.models.AbstractDataObject;

import java.util.Date;

/**
 * One hit of a search in a text widget. The server sends the page and widget fields inside a
 * cover's "search_results"; the edition and cover fields are filled in by SearchHelper.
 */
public class SearchResult extends AbstractDataObject {

    public long mId;
    public long mEditionId;
    public String mSearchPhrase;
    public String mEditionTitle;
    public Date mEditionPublishedAt;
    public String mCoverImageUrl;
    /**
     * 0-based; server results get it from the 1-based page position.
     */
    public int mPageIndex;

    /**
     * 1-based; for example, position 3 is page index 2.
     */
    @SerializedName("page_position")
    public int mPagePosition;

    @SerializedName("page_id")
    public long mPageId;

    @SerializedName("widget_id")
    public long mTextWidgetId;

    @SerializedName("text")
    public String mArticleText;

    /**
     * Only the ids are set here; the page and widget fields come from JSON.
     */
    public SearchResult(long id, long editionId) {
        mId = id;
        mEditionId = editionId;
    }

    @Override
    public long getId() {
        return mId;
    }
}
