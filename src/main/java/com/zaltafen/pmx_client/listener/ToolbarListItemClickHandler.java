/*
 * The owner calls setAdapterType whenever the toolbar list changes content, and both click
 * callbacks switch on that stored type. SEARCH, IMAGE and BOOKMARK clicks go to the two listener
 * interfaces. SHARING and PAGE clicks turn the row's adapter item into an event on the shared bus.
 * Long presses are handled only for the three listener types.
 */
package com.zaltafen.pmx_client.listener;

import android.view.View;
import android.widget.AdapterView;

import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.SpecialInterestEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarPageClickedEvent;

/**
 * Routes clicks on the reader toolbar list by the type of the adapter shown. Page and special
 * interest clicks are posted as events; the other types go to the listeners.
 */
public class ToolbarListItemClickHandler implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public interface OnToolbarListItemClickListener {

        void onClickSearchItem(AdapterView<?> adapterView, View view, int position, long id);

        void onClickImageItem(AdapterView<?> adapterView, View view, int position, long id);

        void onClickBookmarkItem(AdapterView<?> adapterView, View view, int position, long id);
    }

    public interface OnToolbarListItemLongClickListener {

        void onLongClickSearchItem(AdapterView<?> adapterView, View view, int position, long id);

        void onLongClickImageItem(AdapterView<?> adapterView, View view, int position, long id);

        void onLongClickBookmarkItem(AdapterView<?> adapterView, View view, int position, long id);
    }

    private final OnToolbarListItemClickListener mClickListener;
    private final OnToolbarListItemLongClickListener mLongClickListener;
    /**
     * Starts as PAGE, so clicks before the first setAdapterType post page events. The owner must
     * update it whenever it swaps the list's adapter, or clicks are routed by the old type.
     */
    private ToolbarAdapterType mAdapterType = ToolbarAdapterType.PAGE;

    /**
     * The listeners are only called for SEARCH, IMAGE and BOOKMARK lists.
     */
    public ToolbarListItemClickHandler(OnToolbarListItemClickListener clickListener,
                                       OnToolbarListItemLongClickListener longClickListener) {
        mClickListener = clickListener;
        mLongClickListener = longClickListener;
    }

    public void setAdapterType(ToolbarAdapterType adapterType) {
        mAdapterType = adapterType;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (mAdapterType) {
            case SEARCH:
                mClickListener.onClickSearchItem(adapterView, view, position, id);
                break;
            case IMAGE:
                mClickListener.onClickImageItem(adapterView, view, position, id);
                break;
            case BOOKMARK:
                mClickListener.onClickBookmarkItem(adapterView, view, position, id);
                break;
            case SHARING:
                postSpecialInterestEvent(adapterView.getItemAtPosition(position));
                break;
            case PAGE:
            // Any type without its own case, PAGE included, is treated as a page click.
            default:
                postPageClickedEvent(adapterView.getItemAtPosition(position), position);
                break;
        }
    }

    /**
     * A row without a page (the preview footer) stands for the page at its position, which is
     * the payment page after the preview pages.
     */
    private void postPageClickedEvent(Object item, int position) {
        // For example, a Page row at position 2 whose mIndex is 7 posts 7, while a non-Page row at
        // position 3 posts 3.
        int pageIndex = item instanceof Page ? ((Page) item).mIndex : position;
        EventBusProvider.getInstance().post(new ToolbarPageClickedEvent(pageIndex));
    }

    private void postSpecialInterestEvent(Object item) {
        // Rows that are not a SpecialInterest post nothing.
        if (item instanceof SpecialInterest) {
            SpecialInterest specialInterest = (SpecialInterest) item;
            EventBusProvider.getInstance().post(
                    new SpecialInterestEvent(specialInterest.mUrl, specialInterest.mIsExternalLink));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (mAdapterType) {
            case SEARCH:
                mLongClickListener.onLongClickSearchItem(adapterView, view, position, id);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            case IMAGE:
                mLongClickListener.onLongClickImageItem(adapterView, view, position, id);
                return true;
            case BOOKMARK:
                mLongClickListener.onLongClickBookmarkItem(adapterView, view, position, id);
                return true;
            default:
                // PAGE, SHARING and any other type leave the long press unconsumed, so it falls
                // through to the list's normal handling.
                return false;
        }
    }
}
