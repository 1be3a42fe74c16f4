/*
 * Watches a grid of covers for touch and scroll events, loads the next page of covers when
 * scrolling settles at the end of the grid, and posts scroll-position events on the event bus. A
 * touch-down clears mIsScrollToBottom and sets mIsTouched, and every later onScroll call sets
 * mIsScrollToBottom again; onScrollStateChanged reads that flag to choose which event to post. A
 * load starts a NextCoversUpdater and shows the progress view, and each update callback except
 * onJsonParsed hides that view again. A successful database update also posts a refresh event for
 * the adapter. The setters swap the category and filter mode while the listener stays attached.
 */
package com.zaltafen.pmx_client.listener;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.updaters.NextCoversUpdater;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.ottoevents.CoverGridScrolledAtTopEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CoverGridScrolledToBottomEvent;
import com.zaltafen.pmx_client.utils.ottoevents.RefreshCoversAdapterEvent;

public class CoversGridOnScrollListener implements AbsListView.OnScrollListener, View.OnTouchListener {

    private static final String LOG_TAG = CoversGridOnScrollListener.class.getSimpleName();

    /**
     * Margin used by isAtEndOfGrid: with 20 items the end counts as reached once the last visible
     * position is 19 or more.
     */
    private static final int COVERS_BEFORE_LAST_VISIBLE = 1;
    private FilterMode mFilterMode;
    private Category mCurrentCategory;
    private View mProgressView;
    private boolean mIsTouched;
    /**
     * After the first touch, true means the grid has scrolled since the most recent touch-down.
     */
    private boolean mIsScrollToBottom;

    public CoversGridOnScrollListener(View progressView, Category currentCategory, FilterMode filterMode) {
        mProgressView = progressView;
        mCurrentCategory = currentCategory;
        mFilterMode = filterMode;
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Until the first touch, onScroll calls leave the flag false, so the grid can still report
        // being at the top.
        if(mIsTouched) {
            mIsScrollToBottom = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
        // The load check runs before the event posting, and both read the same flags and scroll
        // state.
        if (shouldLoadCovers(listView, scrollState)) {
            requestNextCoversIfNeeded();
        }
        invokeScrolledAtTopOrToBottomEventIfNeeded(listView, scrollState);
    }

    private void requestNextCoversIfNeeded() {
        // Offline or without a category, no request is made and nothing is shown to the user.
        if(NetworkHelper.isNetworkAvailable() && mCurrentCategory != null) {
            requestNextCovers();
        }
    }

    private void requestNextCovers() {
        new NextCoversUpdater(mCurrentCategory, createNextCoversUpdateListener()).requestUpdate();
        // The progress view stays visible until one of the update listener's callbacks dismisses
        // it.
        showProgressBar();
    }

    private UpdateListener<CoversContainer> createNextCoversUpdateListener() {
        return new UpdateListener<CoversContainer>() {

            // Parsing alone changes nothing on screen; the progress view waits for the database
            // outcome.
            @Override
            public void onJsonParsed(CoversContainer container) { }

            @Override
            public void onDatabaseUpdated(CoversContainer container) {
                // The refresh is posted before the progress view is hidden so that the adapter
                // reloads the covers just stored.
                invokeRefreshCoversAdapter();
                dismissProgressBar();
            }

            @Override
            public void onDatabaseUpdateFailed() {
                Toaster.toastShort(R.string.toast_error_new_cover_persisting_failed);
                dismissProgressBar();
            }

            @Override
            public void onResponseFailed(String errorMessage) {
                // The error message from the failed response is passed to the toast together with
                // the string resource.
                Toaster.toastShort(R.string.toast_error_fetching_new_covers, errorMessage);
                dismissProgressBar();
            }

            @Override
            public void onNothingDidChange() {
                dismissProgressBar();
            }
        };
    }

    private void invokeRefreshCoversAdapter() {
        EventBusProvider.getInstance().post(new RefreshCoversAdapterEvent());
    }

    private void dismissProgressBar() {
        mProgressView.setVisibility(View.GONE);
    }

    private void showProgressBar() {
        mProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * A fling starting at position 0 after scrolling since the last touch-down posts the bottom
     * event. Coming to rest at position 0 without such scrolling posts the top event. Any other
     * state posts nothing.
     */
    private void invokeScrolledAtTopOrToBottomEventIfNeeded(AbsListView listView, int scrollState) {
        if(mIsScrollToBottom && listView.getFirstVisiblePosition() == 0 &&
                scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            EventBusProvider.getInstance().post(new CoverGridScrolledToBottomEvent());
        } else if(!mIsScrollToBottom && listView.getFirstVisiblePosition() == 0 &&
                scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            EventBusProvider.getInstance().post(new CoverGridScrolledAtTopEvent());
        }
    }

    private boolean shouldLoadCovers(AbsListView listView, int scrollState) {
        // The null check comes first because isAtEndOfGrid dereferences mCurrentCategory.
        return mCurrentCategory != null && isScrollStateIdle(scrollState) &&
                isValidFilterMode() && isAtEndOfGrid(listView);
    }

    private boolean isValidFilterMode() {
        // Filter modes other than these three never trigger paging.
        return mFilterMode == FilterMode.ALL || mFilterMode == FilterMode.CATEGORIES ||
                mFilterMode == FilterMode.FILTERED;
    }

    /**
     * Example: 20 covers, last visible position 19, page 2 of 5 gives true; on page 5 of 5 it
     * gives false because no pages remain.
     */
    private boolean isAtEndOfGrid(AbsListView listView) {
        long coversCount = listView.getCount();
        return listView.getLastVisiblePosition() >= coversCount - COVERS_BEFORE_LAST_VISIBLE &&
                mCurrentCategory.mCurrentPageNumber < mCurrentCategory.mTotalPages;
    }

    private boolean isScrollStateIdle(int scrollState) {
        return scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    }

    /**
     * New values take effect at the next scroll state change.
     */
    public void setCategoryAndFilterMode(Category currentCategory, FilterMode filterMode) {
        mCurrentCategory = currentCategory;
        mFilterMode = filterMode;
    }

    public void setFilterMode(FilterMode filterMode) {
        mFilterMode = filterMode;
    }

    /**
     * Returns false so the grid still receives the touch and scrolls normally.
     */
    @Override
    public boolean onTouch(View listView, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            mIsTouched = true;
            mIsScrollToBottom = false;
        }
        return false;
    }

}
