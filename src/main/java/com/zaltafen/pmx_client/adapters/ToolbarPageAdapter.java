/*
 * Turns the edition's pages into toolbar rows and marks one of them as selected.
 * trySelectPageIndex stores the page index and redraws the list; isItemSelected compares each
 * row's page index with it, and the base adapter turns the result into the row's activated state.
 * getSelectedPagePosition maps the stored index back to a list position for scrolling, and
 * refreshVisiblePageThumbnails redraws the list only when the changed page is visible.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.util.Log;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.models.edition.Page;

import java.util.List;

/**
 * Toolbar tab with a thumbnail of every page; the page shown in the reader is selected.
 */
public class ToolbarPageAdapter extends BaseToolbarAdapter<Page> {

    private static final String LOG_TAG = ToolbarPageAdapter.class.getSimpleName();

    /**
     * This holds a page index, not a list position. It starts at 0 until trySelectPageIndex is
     * called.
     */
    private int mSelectedPageIndex;

    public ToolbarPageAdapter(Context context, List<Page> pages, long editionId) {
        super(pages);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are page ids, which refreshIfVisible compares with the id of a page whose
        // thumbnail changed.
        return getItem(position).mId;
    }

    @Override
    protected String getThumbnailPath(Page page) {
        try {
            // A path that cannot be resolved is logged and returned as null, so the thumbnail is
            // hidden.
            return page.getImagePath();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getThumbnailPath ::" + e.getMessage());
            return null;
        }
    }

    @Override
    protected String getItemTitle(Context context, Page page) {
        return context.getString(R.string.toolbar_page_number, page.mIndex + 1);
    }

    @Override
    protected boolean isItemSelected(Page page) {
        // Pages are compared by mIndex, so the selection holds even if the list's order differs
        // from the page order.
        return page.mIndex == mSelectedPageIndex;
    }

    public void trySelectPageIndex(int pageIndex) {
        mSelectedPageIndex = pageIndex;
        notifyDataSetChanged();
    }

    /**
     * Searches the list for the page whose mIndex matches. For pages with indices 0, 2 and 4 and a
     * selected index of 4, the result is 2.
     */
    public int getSelectedPagePosition() {
        for (int position = 0; position < getCount(); position++) {
            if (getItem(position).mIndex == mSelectedPageIndex) {
                return position;
            }
        }
        // Falls back to the first position when no page has the selected index, for example before
        // the pages are loaded.
        return 0;
    }

    public void refreshVisiblePageThumbnails(long pageId, int firstVisiblePosition, int visibleCount) {
        refreshIfVisible(pageId, firstVisiblePosition, visibleCount);
    }

    @Override
    public int getTitle() {
        return R.string.toolbar_title_pages;
    }

    @Override
    public ToolbarAdapterType getAdapterType() {
        return ToolbarAdapterType.PAGE;
    }

    @Override
    public int getToolbarIconId() {
        return R.id.toolbar_button_page;
    }
}
