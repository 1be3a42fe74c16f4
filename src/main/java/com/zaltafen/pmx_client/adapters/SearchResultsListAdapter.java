/*
 * Binds search hits to a StickyListHeadersListView through two paths: getView fills a hit row, and
 * getHeaderView fills the edition header above it. Both read the same SearchResult at a position,
 * and getHeaderId decides which rows share a header. The excerpt is built from plain text: HTML is
 * stripped first, the phrase is found case-insensitively, a window is cut around it, and the
 * window is coloured.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseDeletableImageAdapter;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.Utils;

import java.io.InvalidObjectException;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Search hits grouped by edition: a sticky header with the edition's cover, title and date above
 * its hits, each hit a text excerpt around the phrase (highlighted) and its page number.
 */
public class SearchResultsListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private static final String LOG_TAG = SearchResultsListAdapter.class.getSimpleName();

    /** Characters of article text shown before the phrase. */
    private static final int EXCERPT_LEAD = 60;
    /**
     * Characters of plain text taken from the window start, before any ellipses are added.
     */
    private static final int EXCERPT_LENGTH = 200;

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Not final, because setSearchResults swaps the list; a null list would make getCount throw.
     */
    private List<SearchResult> mSearchResults;

    public SearchResultsListAdapter(StickyListHeadersListView listView, List<SearchResult> searchResults) {
        mContext = listView.getContext();
        mInflater = LayoutInflater.from(mContext);
        mSearchResults = searchResults;
    }

    public void setSearchResults(List<SearchResult> searchResults) {
        mSearchResults = searchResults;
        // Redraws the rows so that counts and texts come from the new list.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSearchResults.size();
    }

    @Override
    public SearchResult getItem(int position) {
        return mSearchResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids do not follow a hit once the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound in place; both texts are always set, so nothing from the
        // previous hit remains.
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.search_results_list_item, parent, false);
        SearchResult searchResult = getItem(position);

        ((TextView) view.findViewById(R.id.search_results_list_item_text)).setText(createExcerpt(searchResult));
        ((TextView) view.findViewById(R.id.search_results_list_item_page)).setText(
                mContext.getString(R.string.search_result_page, searchResult.mPagePosition));
        return view;
    }

    /**
     * An excerpt of the article's plain text starting shortly before the first hit, with the
     * phrase in the active colour. Server results may still carry HTML.
     */
    private CharSequence createExcerpt(SearchResult searchResult) {
        // Stripping HTML before searching keeps the hit index and the excerpt on the same plain
        // text; a null article gives an empty excerpt.
        String text = searchResult.mArticleText == null ? "" : Html.fromHtml(searchResult.mArticleText).toString().trim();
        String phrase = searchResult.mSearchPhrase == null ? "" : searchResult.mSearchPhrase;
        // The hit is -1 when the phrase is empty or absent. Both sides are lowercased, so "Berlin"
        // matches "berlin".
        int hit = phrase.isEmpty() ? -1 : text.toLowerCase().indexOf(phrase.toLowerCase());
        // The window begins EXCERPT_LEAD characters before the hit. With a hit at 100, start is
        // 40; with no hit (-1), max clamps it to 0.
        int start = Math.max(0, hit - EXCERPT_LEAD);
        int end = Math.min(text.length(), start + EXCERPT_LENGTH);
        // With start 40 and a text of 300 characters, end is 240 and the excerpt is "…" plus
        // characters 40 to 239 plus "…".
        String excerpt = (start > 0 ? "…" : "") + text.substring(start, end) + (end < text.length() ? "…" : "");

        SpannableString spannable = new SpannableString(excerpt);
        if (hit >= 0) {
            // The +1 skips the leading ellipsis. Continuing the example, 100 - 40 + 1 gives 61,
            // which is where the phrase sits in the excerpt.
            int spanStart = hit - start + (start > 0 ? 1 : 0);
            // The end is clamped to the excerpt length, so setSpan stays in range.
            int spanEnd = Math.min(spanStart + phrase.length(), excerpt.length());
            spannable.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.active)),
                    spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /* ===== Headers ===== */

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Header views are recycled the same way as rows, and every field is rebound.
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.search_results_list_header, parent, false);
        SearchResult searchResult = getItem(position);

        NetworkImageView coverImage = (NetworkImageView) view.findViewById(R.id.search_results_list_header_image);
        coverImage.setDefaultImageResId(R.drawable.cover_default);
        // Uses the image loader shared with BaseDeletableImageAdapter, so covers are cached across
        // adapters; cover_default is shown until the image arrives.
        coverImage.setImageUrl(searchResult.mCoverImageUrl, BaseDeletableImageAdapter.getImageLoader(mContext));
        ((TextView) view.findViewById(R.id.search_results_list_header_title)).setText(searchResult.mEditionTitle);
        trySetPublishedAt((TextView) view.findViewById(R.id.search_results_list_header_published_at), searchResult);
        return view;
    }

    private void trySetPublishedAt(TextView textView, SearchResult searchResult) {
        try {
            textView.setText(Utils.formatDate(searchResult.mEditionPublishedAt));
        } catch (InvalidObjectException e) {
            textView.setText("");
            Log.w(LOG_TAG, ":: trySetPublishedAt ::" + e.getMessage());
        }
    }

    /**
     * Hits of one edition share a header.
     */
    @Override
    public long getHeaderId(int position) {
        return getItem(position).mEditionId;
    }
}
