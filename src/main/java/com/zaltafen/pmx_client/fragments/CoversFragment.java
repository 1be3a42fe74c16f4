/*
 * Shows a grid of covers loaded from the local database according to a filter mode and a selected
 * category id, with an optional promotion pager header above the grid. Covers are reloaded through
 * getCovers after server updates from CoversUpdater, after deletions, and when Otto events arrive
 * while the fragment is resumed. The promotion header is created, hidden or rebuilt based on the
 * number of promotion elements, the filter mode and the screen orientation. Its measured height
 * drives the kiosk filter title translation and the grid touch offset as the grid scrolls.
 * Filtered server requests mark their category with id -1, and when the request fails the code
 * falls back to filtering on disk.
 */
package com.zaltafen.pmx_client.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.adapters.CoversGridAdapter;
import com.zaltafen.pmx_client.adapters.PromotionViewPagerAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseDeletableImageAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseDeletableGridFragment;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.listener.CircularViewPagerHandler;
import com.zaltafen.pmx_client.listener.CoversGridOnScrollListener;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.RequestFilter;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.updaters.CoversUpdater;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DeletionHelper;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.StorageLimitHandler;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ViewPagerSwiper;
import com.zaltafen.pmx_client.utils.inappbilling.AmazonInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadCancelledEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterCoversEvent;
import com.zaltafen.pmx_client.utils.ottoevents.NetworkChangedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OpenCoverEvent;
import com.zaltafen.pmx_client.utils.ottoevents.RefreshCoversAdapterEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ResetFilterEvent;
import com.zaltafen.pmx_client.views.GridViewWithHeader;
import com.zaltafen.pmx_client.views.LinePageIndicator;
import com.zaltafen.server.communication.tools.ETagCache;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Grid fragment for covers. A click opens the reader through StorageLimitHandler, and delete mode
 * removes editions that are stored on disk.
 */
public class CoversFragment extends BaseDeletableGridFragment<Cover> {

    private static final String LOG_TAG = CoversFragment.class.getSimpleName();

    /**
     * Converts 45 dp to pixels when the class is initialised; for example, a density of 2.0 gives
     * 90 px. The int cast truncates any fraction, and the display metrics must already be
     * available when the class loads.
     */
    public static final int COVERS_TOP_OFFSET = (int) (45 * PMXApplication.getDisplayMetrics().density);

    private static final String BUNDLE_KEY_FILTER_MODE_NAME = "bundle_key_filter_mode_name";
    private static final String BUNDLE_KEY_CATEGORY_ID = "bundle_key_category_id";
    /**
     * This key is stored in InstanceStateHelper, not in a Bundle, because onSaveInstanceState
     * writes nothing.
     */
    private static final String STATE_KEY_CURRENT_PROMOTION_INDEX = "state_key_current_promotion_index";

    private CoversGridAdapter mGridAdapter;
    private PromotionViewPagerAdapter mPromotionAdapter;

    private View mFilterTitleContainer;

    /**
     * 0 stands for the "all" category: getCovers loads category 0 in ALL mode, and
     * showCoversOfCategory maps 0 to ALL.
     */
    private long mSelectedCategoryId = 0;

    private CoversGridOnScrollListener mOnScrollListener;
    /**
     * Stays 0 until the header has been laid out once and its height is recorded asynchronously.
     */
    private int mPromotionHeaderHeight;

    private RelativeLayout mPromotionHeader;
    private ViewPager mPromotionViewPager;
    /**
     * At most one swiper exists at a time. It is set to null when the pager shows one element or
     * fewer.
     */
    private ViewPagerSwiper mViewPagerSwiper;

    private FilterMode mFilterMode = FilterMode.ALL;

    private View mLayout;

    @SuppressWarnings("all")
    public CoversFragment() {
        // Hands the layout and the grid view id to the base class, which inflates them and fills
        // mGridView.
        super(R.layout.covers_fragment,
                R.id.covers_grid);
    }

    /**
     * filterModeName must be the exact name of a FilterMode constant. Otherwise FilterMode.valueOf
     * fails in onCreate: an unknown name throws IllegalArgumentException and null throws
     * NullPointerException.
     */
    public static CoversFragment instantiateWithArgs(Context context, String filterModeName, long categoryId) {
        CoversFragment fragment = (CoversFragment) CoversFragment.instantiate(context, CoversFragment.class.getName());
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_FILTER_MODE_NAME, filterModeName);
        args.putLong(BUNDLE_KEY_CATEGORY_ID, categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read here, before the views exist, so getCovers in initViews already
        // sees the right mode and category.
        initArguments();
    }

    private void initArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            String filterModeName = arguments.getString(BUNDLE_KEY_FILTER_MODE_NAME);
            mFilterMode = FilterMode.valueOf(filterModeName);

            // A missing key gives 0, which is the "all" category.
            mSelectedCategoryId = arguments.getLong(BUNDLE_KEY_CATEGORY_ID);
        }
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        mLayout = view;
        // Order matters: the adapter must exist before the empty check below reads its count.
        initKioskFilterTitle();
        initCoversGridAdapter();
        tryInitOnScrollListener();
        handleDisplayCoversIfAdapterIsStillEmpty();
    }

    private void initKioskFilterTitle() {
        Activity activity = getActivity();
        if (activity != null) {
            // Looked up in the activity, not in this fragment's layout. It stays null when the
            // fragment has no activity, and every use checks for that.
            mFilterTitleContainer = activity.findViewById(R.id.kiosk_filter_title_container);
        }
    }

    private void initCoversGridAdapter() {
        List<Cover> covers = getCovers();
        // mPromotionHeader is usually still null at this point. The header reaches the adapter
        // later through setHeaderContainer.
        mGridAdapter = new CoversGridAdapter(mGridView, mPromotionHeader, covers);
        mGridAdapter.setScrollCallback(createGridScrollCallback());
        mGridAdapter.setTopOffset(COVERS_TOP_OFFSET);

        initSwingBottomInAnimation();
    }

    private void initSwingBottomInAnimation() {
        // The grid view gets the animating wrapper, while mGridAdapter keeps the data adapter that
        // every data call goes through.
        SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mGridAdapter);
        swingBottomInAnimationAdapter.setAbsListView(mGridView);
        mGridView.setAdapter(swingBottomInAnimationAdapter);
    }

    private void tryInitOnScrollListener() {
        try {
            // If the category is missing, no scroll listener is installed here.
            // handleUpdateOnScrollListener creates one later, once an update or a filter reset
            // supplies a category.
            Category category = DatabaseHelper.getCategory(mSelectedCategoryId);
            initOnScrollListener(category);
        } catch (CategoryNotFoundException e) {
            Log.e(LOG_TAG, ":: tryInitOnScrollListener ::" + e.getMessage());
        }
    }

    private void initOnScrollListener(Category category) {
        // The same listener object receives both scroll and touch events, together with the
        // pagination progress bar, the category and the filter mode.
        View progressBar = mLayout.findViewById(R.id.covers_fragment_pagination_progress_bar);

        mOnScrollListener = new CoversGridOnScrollListener(progressBar, category, mFilterMode);
        mGridView.setOnScrollListener(mOnScrollListener);
        mGridView.setOnTouchListener(mOnScrollListener);
    }

    private void handleDisplayCoversIfAdapterIsStillEmpty() {
        // Empty and online: covers are requested from the server. Empty, offline and FILTERED: the
        // filter runs on disk. Empty, offline and in any other mode: nothing happens and the grid
        // stays empty.
        if (mGridAdapter.isEmpty() && NetworkHelper.isNetworkAvailable()) {
            handleRequestCoversUpdateAsync();
        } else if (mGridAdapter.isEmpty() && mFilterMode == FilterMode.FILTERED) {
            filterCoversAtDiskAsync(createRequestFilter());
        }
    }

    private RequestFilter createRequestFilter() {
        RequestFilter requestFilter = new RequestFilter();
        requestFilter.mCategoryId = mSelectedCategoryId; // set mId manually for request
        // The date range comes from state kept by FilterOverlayFragment, not from any event.
        requestFilter.setDateFrom(FilterOverlayFragment.getDateFromFromInstanceState());
        requestFilter.setDateTo(FilterOverlayFragment.getDateToFromInstanceState());
        return requestFilter;
    }

    private void filterCoversAtDiskAsync(RequestFilter requestFilter) {
        // The disk result replaces the whole grid content, and the progress dialog is dismissed
        // whether or not one was shown.
        AsyncDatabaseHelper.getFilteredCovers(requestFilter, new AutomatikInvokerTaskListener<List<Cover>>() {
            @Override
            public void onTaskFinished(List<Cover> result) {
                mGridAdapter.setCovers(result);
                dismissProgressDialog();
            }
        });
    }

    private List<Cover> getCovers() {
        List<Cover> covers;

        // ALL maps to category 0, CATEGORIES to the selected id, and FILTERED to category -1, the
        // same marker requestFilteredCoversUpdate writes. Any other mode loads every cover.
        switch (mFilterMode) {
            case ALL:
                covers = DatabaseHelper.getCoversOfCategory(0);
                break;
            case DOWNLOADED:
                covers = DatabaseHelper.getDownloadedCovers();
                break;
            case PURCHASED:
                covers = DatabaseHelper.getPurchasedCovers();
                break;
            case CATEGORIES:
                covers = DatabaseHelper.getCoversOfCategory(mSelectedCategoryId);
                break;
            case FILTERED:
                covers = DatabaseHelper.getCoversOfCategory(-1);
                break;
            default:
                covers = DatabaseHelper.getCovers();
                break;
        }
        return covers;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The promotion list is read synchronously from the database once the activity exists.
        handlePromotionHeaderVisibility();
    }

    private void handlePromotionHeaderVisibility() {
        List<PromotionElement> promotionElements = DatabaseHelper.getPromotionElements();
        handlePromotionHeaderVisibility(promotionElements);
    }

    private void handlePromotionHeaderVisibility(List<PromotionElement> promotionElements) {
        // The branches are tested in order, so creating the header wins over hiding it. Example: 3
        // elements, header not visible, ALL mode, portrait: the header is created. Header visible
        // with an adapter of 3 pages and a new list of 2, grid not empty, not DOWNLOADED: only the
        // pager is rebuilt.
        int amount = promotionElements.size();
        if (shouldInitPromotionHeader(amount)) {
            initPromotionHeader(promotionElements);
            setHeaderContainerToGridAdapter();
        } else if (shouldHidePromotionHeader(amount)) {
            handleHidePromotionHeaderIfNeeded();
        } else if (shouldUpdatePromotionHeader(amount)) {
            initPromotionViewPager(promotionElements);
        }

        // Runs in every branch, including when none of the three conditions holds.
        showKioskFilterTitleContainerIfPossible();
    }

    private boolean shouldInitPromotionHeader(int promotedCoversAmount) {
        // All four conditions must hold. In landscape on a phone or in DOWNLOADED mode, the header
        // is never created.
        return promotedCoversAmount > 0
                && !isPromotionHeaderVisible()
                && mFilterMode != FilterMode.DOWNLOADED
                && !isLandscapeOnPhone();
    }

    private boolean isLandscapeOnPhone() {
        return Utils.isPhoneScreen() && Utils.isDeviceInLandscape();
    }

    private void initPromotionHeader(List<PromotionElement> promotionElements) {
        // The stub is made visible before the container below is looked up in the layout.
        handleSetPromotionHeaderStubVisible();

        mPromotionHeader = ((RelativeLayout) mLayout.findViewById(R.id.covers_grid_promotion_header_container));
        mPromotionHeader.setVisibility(View.VISIBLE);

        // Only the top padding is cleared so the header sits at the top of the grid. Left, right
        // and bottom padding are kept.
        mGridView.setPadding(mGridView.getPaddingLeft(),
                0,
                mGridView.getPaddingRight(),
                mGridView.getPaddingBottom());

        initPromotionViewPager(promotionElements);
        initPromotionHeaderHeight();
        // The height measurement is still pending, so mPromotionHeaderHeight may be 0 here. In
        // that case the offset equals the dimen height: for a dimen of 300 px and a height of 0,
        // the offset is 300.
        setGridViewTouchOffsetIfNeeded(getPromotionViewPagerHeight());
    }

    private void handleSetPromotionHeaderStubVisible() {
        View stub = mLayout.findViewById(R.id.covers_grid_promotion_header_stub);
        if (stub != null) {
            stub.setVisibility(View.VISIBLE);
        }
    }

    private void initPromotionViewPager(List<PromotionElement> promotedElements) {
        mPromotionViewPager = (ViewPager) mLayout.findViewById(R.id.covers_grid_promotion_header_view_pager);

        // Each rebuild creates a new adapter on the child fragment manager and drops the previous
        // one.
        mPromotionAdapter = new PromotionViewPagerAdapter(mContext, getChildFragmentManager(), promotedElements);
        mPromotionViewPager.setAdapter(mPromotionAdapter);
        mPromotionViewPager.setOffscreenPageLimit(PreferencesHelper.getPromotionOffscreenPageLimit());

        handleShowLinePageIndicator(promotedElements.size());
        // The saved index is applied after the indicator setup on every rebuild.
        handleSetInitialPromotionPosition();
    }

    private void handleShowLinePageIndicator(int amount) {
        // A single page gets no indicator, and the auto swiper is stopped.
        boolean showIndicator = amount > 1;

        if (showIndicator) {
            initLinePageIndicator();
        } else {
            disableLinePageIndicator();
        }
    }

    private void initLinePageIndicator() {
        // The indicator's page change listener is set to this handler, which is also handed to the
        // swiper setup.
        CircularViewPagerHandler circularViewPagerHandler = new CircularViewPagerHandler(mPromotionViewPager);
        LinePageIndicator viewIndicator = (LinePageIndicator) mLayout.findViewById(R.id.covers_grid_promotion_view_pager_indicator);
        viewIndicator.setVisibility(View.VISIBLE);
        viewIndicator.enableCircularViewPager();
        viewIndicator.setViewPager(mPromotionViewPager);
        viewIndicator.setOnPageChangeListener(circularViewPagerHandler);
        handleSwipePromotionViewPagerInfinitely(circularViewPagerHandler);
    }

    /**
     * Only the first call creates and starts the swiper. Later rebuilds of the pager just update
     * the interval, so the auto swipe never runs twice. Every new page handler gets the scroll
     * reset.
     */
    private void handleSwipePromotionViewPagerInfinitely(CircularViewPagerHandler circularViewPagerHandler) {
        if (mViewPagerSwiper == null) {
            mViewPagerSwiper = new ViewPagerSwiper(mPromotionViewPager, PreferencesHelper.getPromotionsSwipeInterval());
            mViewPagerSwiper.startSwipingInfinitely();
        } else {
            mViewPagerSwiper.setSwipeInterval(PreferencesHelper.getPromotionsSwipeInterval());
        }
        circularViewPagerHandler.setOnPageChangeListener(createPromotionViewPagerOnPageChangeListener());
    }

    private ViewPager.OnPageChangeListener createPromotionViewPagerOnPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any page scroll, automatic or manual, restarts the swiper's countdown.
                handleViewPagerOnScroll();
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
    }

    /*
    * Resets the timer of the ViewPagerSwiper, if there is one.
    * */
    private void handleViewPagerOnScroll() {
        if (mViewPagerSwiper != null) {
            mViewPagerSwiper.resetTimeInterval();
        }
    }

    /**
     * The running swiper is stopped and cleared, so if the pager later gets more than one element,
     * a new swiper is created and started.
     */
    private void disableLinePageIndicator() {
        LinePageIndicator viewIndicator = (LinePageIndicator) mLayout.findViewById(R.id.covers_grid_promotion_view_pager_indicator);
        viewIndicator.setVisibility(View.GONE);
        if (mViewPagerSwiper != null) {
            mViewPagerSwiper.stopSwiping();
        }
        mViewPagerSwiper = null;
    }

    private void handleSetInitialPromotionPosition() {
        // Without a saved index the pager starts at item 1. The saved value is written in onStop.
        // Passing false to setCurrentItem skips the scroll animation.
        int currentIndex = InstanceStateHelper.getInstance().getInt(
                STATE_KEY_CURRENT_PROMOTION_INDEX,
                1);
        mPromotionViewPager.setCurrentItem(currentIndex, false);
    }

    private void initPromotionHeaderHeight() {
        // The height is recorded when the header finishes layout. The title and touch offset
        // calculations use the old value, initially 0, until then.
        UiUtils.waitForLayoutPrepared(mPromotionHeader, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View preparedView) {
                mPromotionHeaderHeight = preparedView.getHeight();
            }
        });
    }

    private void showKioskFilterTitleContainerIfPossible() {
        if (mFilterTitleContainer != null) {
            showKioskFilterTitleContainer();
        }
    }

    private void showKioskFilterTitleContainer() {
        // Posted to the view's queue, so the overlay check runs later instead of during this call.
        mFilterTitleContainer.post(new Runnable() {
            @Override
            public void run() {
                // The title is hidden while the filter overlay fragment is shown and visible
                // otherwise.
                mFilterTitleContainer.setVisibility(isFilterOverlayFragmentVisible() ? View.GONE : View.VISIBLE);
            }
        });
    }

    private boolean isFilterOverlayFragmentVisible() {
        return UiUtils.isFilterOverlayFragmentVisible(getFragmentManager());
    }

    private boolean isPromotionHeaderVisible() {
        return mPromotionHeader != null
                && mPromotionHeader.getVisibility() == View.VISIBLE;
    }

    private int getPromotionViewPagerHeight() {
        // The dimen is used while attached. Otherwise 300 dp is the fallback; for example, a
        // density of 3.0 gives 900 px.
        return isAdded()
                ? getResources().getDimensionPixelSize(R.dimen.promotion_view_pager_height)
                : (int) (300 * PMXApplication.getDisplayMetrics().density);
    }

    private GridViewWithHeader.ScrollCallback createGridScrollCallback() {
        // The grid reports its scroll position as a value that is 0 at the top and, as the name
        // says, negative once scrolled. It moves the title and the touch offset together.
        return new GridViewWithHeader.ScrollCallback() {
            @Override
            public void onScrollChanged(int negativeScrollY) {
                setKioskFilterTitleTranslationY(negativeScrollY);
                setGridViewTouchOffsetIfNeeded(negativeScrollY);
            }
        };
    }

    private void setKioskFilterTitleTranslationY(int negativeScrollY) {
        int translationY;
        // Example with a 400 px header: a scroll of -150 is scrolled in, so the title sits at -150
        // + 400 = 250. A scroll of -600 is past the header, so the translation is -400 and the
        // title sits at 0. Without a visible header the title always sits at 0.
        if (isPromotionHeaderScrolledIn(negativeScrollY)) {
            translationY = negativeScrollY;
        } else {
            translationY = -mPromotionHeaderHeight;
        }

        setKioskFilterTitlePosition(isPromotionHeaderVisible()
                ? translationY + mPromotionHeaderHeight
                : 0);
    }

    private boolean isPromotionHeaderScrolledIn(int negativeScrollY) {
        // True while the scrolled distance does not exceed the measured header height.
        return -negativeScrollY <= mPromotionHeaderHeight;
    }

    private void setKioskFilterTitlePosition(int y) {
        if (mFilterTitleContainer != null) {
            mFilterTitleContainer.setTranslationY(y);
        }
    }

    /**
     * The touch offset follows the visible part of the header and is clamped at 0, so it is 0 once
     * the header is fully scrolled out.
     */
    private void setGridViewTouchOffsetIfNeeded(int negativeScrollY) {
        if (isPromotionHeaderVisible()) {
            // Example with a 400 px header: a scroll of -150 gives an offset of 250. A scroll of
            // -500 gives -100, which is clamped to 0.
            int currentHeaderHeight = negativeScrollY + mPromotionHeaderHeight;

            if (currentHeaderHeight <= 0) {
                currentHeaderHeight = 0;
            }

            setGridViewTouchOffset(currentHeaderHeight);
        }
    }

    private void setGridViewTouchOffset(int touchOffset) {
        // Only GridViewWithHeader supports a touch offset. Other grid views ignore the call.
        if (mGridView instanceof GridViewWithHeader) {
            GridViewWithHeader gridView = (GridViewWithHeader) mGridView;
            gridView.setTouchOffset(touchOffset);
        }
    }

    private void setHeaderContainerToGridAdapter() {
        // Passes the created header to the adapter, which was built before the header existed.
        mGridAdapter.setHeaderContainer(mPromotionHeader);
    }

    private boolean shouldHidePromotionHeader(int promotedCoversAmount) {
        // Any one condition hides the header. DOWNLOADED mode or an empty grid hides it even when
        // promotion elements exist.
        return (promotedCoversAmount == 0 && isPromotionHeaderVisible())
                || mFilterMode == FilterMode.DOWNLOADED
                || mGridAdapter.getCount() == 0;
    }

    private void handleHidePromotionHeaderIfNeeded() {
        if (isPromotionHeaderVisible()) {
            handleHidePromotionHeader();
        }
    }

    private void handleHidePromotionHeader() {
        // The touch offset and title position are reset to 0 before the adapter drops the header,
        // so neither is left shifted by the header's height.
        setGridViewTouchOffset(0);
        setKioskFilterTitlePosition(0);
        mGridAdapter.removeHeaderContainer();
    }

    private boolean shouldUpdatePromotionHeader(int promotedCoversAmount) {
        // A rebuild happens only when the real page count (without fake pages) differs from the
        // new list. A list of the same length with different content does not trigger a rebuild.
        return mPromotionAdapter != null && mPromotionAdapter.getCountWithoutFakePages() != promotedCoversAmount;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Event bus subscriptions are active only between onResume and onPause. Events posted
        // while paused do not reach this fragment.
        tryRegisterEventBus();
    }

    @Override
    public void onPause() {
        super.onPause();
        tryUnregisterEventBus();
    }

    public void refreshCoversDataExceptImages() {
        List<Cover> covers = getCovers();
        // Reloads cover data from the database but leaves loaded images alone. It is used after
        // returning from the reader and after a cancelled download.
        mGridAdapter.refreshCoversDataExceptImages(covers);
    }

    @Override
    public BaseDeletableImageAdapter<Cover> getGridAdapter() {
        return mGridAdapter;
    }

    @Override
    public void onItemClickToDelete(Cover cover) {
        handleDeleteEdition(cover);
    }

    private void handleDeleteEdition(Cover cover) {
        String pathToEdition = FileHelper.getPathToEdition(cover.mEditionId);
        // Only an edition whose directory exists on disk is deleted. Otherwise delete mode simply
        // ends.
        if (FileHelper.isDirectory(pathToEdition)) {
            deleteEditionAsync(cover);
        } else {
            disableDeleteMode();
        }
    }

    private void deleteEditionAsync(Cover cover) {
        showProgressDialog();

        DeletionHelper deletionHelper = new DeletionHelper();
        // The same listener is also given to StorageLimitHandler, so both kinds of deletion
        // refresh the grid the same way.
        deletionHelper.deleteEditionAsync(cover, createEditionDeletedListener());
    }

    private AutomatikInvokerTaskListener<Void> createEditionDeletedListener() {
        return new AutomatikInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                // Delete mode ends only when no downloaded covers remain in any category, not only
                // in the selected one.
                refreshCoversData();
                dismissProgressDialog();
                checkIfStillCoversLeft();
            }
        };
    }

    public void refreshCoversData() {
        List<Cover> covers = getCovers();
        mGridAdapter.refreshCoversData(covers);
    }

    private void checkIfStillCoversLeft() {
        int coversLeft = DatabaseHelper.getDownloadedCoversCount();
        if (coversLeft == 0) {
            disableDeleteMode();
        }
    }

    @Override
    public void onItemClick(Cover cover) {
        handleOpenCover(cover);
    }

    private void handleOpenCover(Cover cover) {
        StorageLimitHandler storageLimitHandler = new StorageLimitHandler(mContext);
        // The open callback runs when the handler is done. Its deletion callback reuses the same
        // refresh path as a manual deletion.
        storageLimitHandler.setOpenCoverListener(createOpenCoverListener(cover));
        storageLimitHandler.setEditionDeletedListener(createEditionDeletedListener());
        storageLimitHandler.handleOpenCover(cover);
    }

    private AutomatikInvokerTaskListener<Void> createOpenCoverListener(final Cover cover) {
        return new AutomatikInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                openCoverIfNetwork(cover);
            }
        };
    }

    /**
     * Opens when online or when the edition is already stored, and only while attached, because
     * getActivity is needed. The request code must match onActivityResult.
     */
    private void openCoverIfNetwork(Cover cover) {
        if ((NetworkHelper.isNetworkAvailable() || DatabaseHelper.isEditionInDatabase(cover.mEditionId)) && isAdded()) {
            // The toolbar adapter type is stored under ReaderToolbarFragment's key before launch,
            // so the reader starts with the PAGE adapter.
            InstanceStateHelper.getInstance().putString(ReaderToolbarFragment.BUNDLE_KEY_ADAPTER_TYPE_NAME, ToolbarAdapterType.PAGE.name());
            ActivityLauncher.launchReaderActivityForResult(getActivity(), cover, MainActivity.REQUEST_CODE_OPEN_READER);
            // The cover is marked as not new only after the reader has been launched.
            DatabaseHelper.updateCoverNotNew(cover);
        } else {
            toastLong(R.string.toast_no_internet_connection);
        }
    }

    @Override
    public void toggleDeleteMode() {
        // When the branding flag is false, toggling does nothing and shows no message.
        boolean deletionModeEnabled = Branding.getBoolean("deletion_mode_enabled");
        if (deletionModeEnabled) {
            toggleDeleteModeIfNeeded();
        }
    }

    private void toggleDeleteModeIfNeeded() {
        // Only downloaded covers of the selected category count. In ALL mode that is category 0.
        List<Cover> editions = DatabaseHelper.getDownloadedCoversOfCategory(mSelectedCategoryId);
        if (editions.size() > 0) {
            super.toggleDeleteMode();
        } else {
            toastLong(R.string.toast_no_covers_to_delete);
        }
    }

    @Subscribe
    public void onRefreshCoversAdapter(RefreshCoversAdapterEvent event) {
        // Does nothing while the adapter has not been created yet.
        setCovers();
    }

    public void showCoversOfCategory(long categoryId) {
        // For example, id 0 switches to ALL and id 5 switches to CATEGORIES with id 5. A FILTERED
        // mode is replaced either way.
        mFilterMode = categoryId == 0 ? FilterMode.ALL : FilterMode.CATEGORIES;
        mSelectedCategoryId = categoryId;

        // Local covers are shown first, then a server update is requested if online, and finally
        // the header is re-evaluated against the new grid count.
        setCovers();

        handleRequestCoversUpdateAsyncIfNetwork();
        handlePromotionHeaderVisibility();
    }

    private void setCovers() {
        if (mGridAdapter != null) {
            List<Cover> covers = getCovers();
            mGridAdapter.setCovers(covers);
        }
    }

    private void handleRequestCoversUpdateAsyncIfNetwork() {
        if (NetworkHelper.isNetworkAvailable()) {
            handleRequestCoversUpdateAsync();
        }
    }

    /**
     * The dialog is shown only when the grid is empty, so a refresh over visible covers happens
     * quietly, and only for a category in the database, since no update ends it otherwise.
     */
    private void handleRequestCoversUpdateAsync() {
        showProgressDialogIfNoCoversInAdapter();

        // The update runs off the UI thread. Results come back only through the update listener
        // from createUpdateListener.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                handleRequestCoversUpdate();
                return null;
            }
        });
    }

    private void showProgressDialogIfNoCoversInAdapter() {
        if (mGridAdapter.getCount() == 0 && DatabaseHelper.isCategoryInDatabase(mSelectedCategoryId)) {
            showProgressDialog();
        }
    }

    /**
     * A missing category throws here inside the background task. No listener runs then, so no
     * progress dialog is shown for it beforehand.
     */
    private void handleRequestCoversUpdate() throws CategoryNotFoundException {
        Category category = DatabaseHelper.getCategory(mSelectedCategoryId);
        // In FILTERED mode the category fetched by id is rewritten to the filter URL and id -1
        // before the request.
        if (mFilterMode == FilterMode.FILTERED) {
            requestFilteredCoversUpdate(category, createRequestFilter());
        } else {
            requestCoversUpdate(category);
        }
    }

    private void requestCoversUpdate(Category category) {
        CoversUpdater coversUpdater = new CoversUpdater(category,
                createUpdateListener(category));
        // Every outcome reaches one of the listener callbacks below, each of which ends by
        // dismissing the dialog if it is shown.
        coversUpdater.requestUpdate();
    }

    private UpdateListener<CoversContainer> createUpdateListener(final Category category) {
        return new UpdateListener<CoversContainer>() {
            @Override
            public void onJsonParsed(CoversContainer result) {
            }

            @Override
            public void onDatabaseUpdated(CoversContainer result) {
                // On success the grid is reloaded from the database, the scroll listener gets the
                // category, the Amazon products are refreshed and the dialog is closed.
                mGridAdapter.setCovers(getCovers());
                handleUpdateOnScrollListener(category);
                refreshAmazonIabProductsIfNeeded();
                dismissProgressDialogIfNeeded();
            }

            @Override
            public void onDatabaseUpdateFailed() {
                toastLong(R.string.toast_error_persisting_covers_failed);
                dismissProgressDialogIfNeeded();
            }

            @Override
            public void onResponseFailed(String message) {
                handleCoversUpdateResponseFailed(message, category);
                dismissProgressDialogIfNeeded();
            }

            @Override
            public void onNothingDidChange() {
                // With no change the grid is left as it is, but the scroll listener still receives
                // the current category and mode.
                handleUpdateOnScrollListener(category);
                dismissProgressDialogIfNeeded();
            }
        };
    }

    private void handleUpdateOnScrollListener(Category category) {
        // The listener is created lazily when the category lookup in initViews failed.
        if (mOnScrollListener == null) {
            initOnScrollListener(category);
        } else {
            mOnScrollListener.setCategoryAndFilterMode(category, mFilterMode);
        }
    }

    private void refreshAmazonIabProductsIfNeeded() {
        InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        // Billing is re-initialised only for the Amazon helper. Other helpers are left alone after
        // new covers arrive.
        if (inAppBillingHelper instanceof AmazonInAppBillingHelper) {
            inAppBillingHelper.initInAppBilling();
        }
    }

    private void handleCoversUpdateResponseFailed(String message, Category category) {
        // -1 marks a filtered server request. The fallback filters on disk using
        // mSelectedCategoryId, which onFilterCovers set from the category's id before it was
        // overwritten with -1, and dates from the overlay state.
        if (category.mId == -1) {
            filterCoversAtDiskAsync(createRequestFilter());
            toastLong(R.string.toast_error_fetching_covers, "Filtered offline");
        } else {
            toastLong(R.string.toast_error_fetching_covers, message);
        }
    }

    private void dismissProgressDialogIfNeeded() {
        // A dialog is shown only when the grid was empty, so this check avoids dismissing one that
        // was never opened.
        if (ProgressDialogHelper.isShowing()) {
            dismissProgressDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return from the reader, using the same request code as the launch, reloads the
        // cover data.
        if (requestCode == MainActivity.REQUEST_CODE_OPEN_READER) {
            refreshCoversDataExceptImages();
        }
    }

    public void setCoversOfFilter(FilterMode filterMode) {
        // The selected category id is kept, so CATEGORIES mode reuses whichever id was set last.
        mFilterMode = filterMode;
        setCovers();
        setFilterModeToOnScrollListener(filterMode);
        handlePromotionHeaderVisibility();
    }

    private void setFilterModeToOnScrollListener(FilterMode filterMode) {
        if (mOnScrollListener != null) {
            mOnScrollListener.setFilterMode(filterMode);
        }
    }

    @Subscribe
    public void onEditionDidNotChange(EditionDidNotChangeEvent event) {
        // Status events only redraw the existing views. No cover data is reloaded from the
        // database.
        mGridAdapter.updateViewsExceptImages();
    }

    @Subscribe
    public void onEditionParsed(EditionParsedEvent event) {
        mGridAdapter.updateViewsExceptImages();
    }

    @Subscribe
    public void onEditionDownloadFinished(EditionDownloadFinishedEvent event) {
        mGridAdapter.updateViewsExceptImages();
    }

    @Subscribe
    public void onNetworkChanged(NetworkChangedEvent event) {
        mGridAdapter.updateViewsExceptImages();
    }

    @Subscribe
    public void onOpenCover(OpenCoverEvent event) {
        // The cover opens first, and then delete mode is turned off if it is active.
        tryHandleOpenCover(event.mEditionId);
        disableDeleteModeIfNeeded();
    }

    private void tryHandleOpenCover(long editionId) {
        try {
            handleOpenCoverWithId(editionId);
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: tryHandleOpenCover ::", e);
        }
    }

    private void handleOpenCoverWithId(long editionId) throws CoverNotFoundException {
        // An unknown edition id throws, gets logged by the caller, and nothing is opened.
        Cover cover = DatabaseHelper.getCover(editionId);
        handleOpenCover(cover);
    }

    private void disableDeleteModeIfNeeded() {
        if (mGridAdapter != null) {
            mGridAdapter.disableDeleteModeIfNeeded();
        }
    }

    @Subscribe
    public void onEditionDownloadCancelled(EditionDownloadCancelledEvent event) {
        refreshCoversDataExceptImages();
    }

    public void refreshPromotionDataIfNeeded() {
        // Once an adapter exists, the elements are read asynchronously. Otherwise the synchronous
        // path runs, which may create the header for the first time.
        if (mPromotionAdapter != null) {
            refreshPromotionDataAsync();
        } else {
            handlePromotionHeaderVisibility();
        }
    }

    private void refreshPromotionDataAsync() {
        AsyncDatabaseHelper.getPromotionElements(new AutomatikInvokerTaskListener<List<PromotionElement>>() {
            @Override
            public void onTaskFinished(List<PromotionElement> promotionElements) {
                handlePromotionHeaderVisibility(promotionElements);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStop() {
        super.onStop();
        saveInstanceState();
    }

    private void saveInstanceState() {
        if (mPromotionViewPager != null) {
            // Saved only once the pager has been built. It is restored by
            // handleSetInitialPromotionPosition on the next rebuild.
            InstanceStateHelper.getInstance().putInt(STATE_KEY_CURRENT_PROMOTION_INDEX,
                    mPromotionViewPager.getCurrentItem());
        }
    }

    @Subscribe
    public void onFilterCovers(FilterCoversEvent event) {
        // Mode and category are set before any request. The dialog is shown unconditionally and is
        // closed by the update listener or by the disk callback.
        mFilterMode = FilterMode.FILTERED;
        mSelectedCategoryId = event.mCategory.mId;
        showProgressDialog();

        if (NetworkHelper.isNetworkAvailable()) {
            //Clear covers of previous filter results
            mGridAdapter.clearCovers();
            // Offline, the current covers stay visible until the disk result replaces them.
            requestFilteredCoversUpdate(event.mCategory, event.mRequestFilter);
        } else {
            filterCoversAtDiskAsync(event.mRequestFilter);
        }
    }

    private void requestFilteredCoversUpdate(Category category, RequestFilter requestFilter) {
        // Update category coversUrl with all request parameters
        category.mCoversUrl = requestFilter.getPreparedUrl(category.mCoversUrl);
        category.mId = -1; // set mId to -1 so that we know when filter results came from server in update listeners
        // Remove old eTag from ETagCache, otherwise we would get a 304
        ETagCache.removeETag(category.mCoversUrl);
        // The listener captures the rewritten category, so a failed response sees id -1 and falls
        // back to disk filtering.
        CoversUpdater coversUpdater = new CoversUpdater(category, createUpdateListener(category));
        coversUpdater.requestUpdate();
    }

    @Subscribe
    public void onFilterResetted(ResetFilterEvent event) {
        // override old values
        mSelectedCategoryId = 0;
        mFilterMode = FilterMode.ALL;

        // clear filter results
        mGridAdapter.clearCovers();
        // After the reset, getCovers returns category 0 in ALL mode.
        mGridAdapter.setCovers(getCovers());

        // The scroll listener is switched to the "all" category once it has been loaded
        // asynchronously.
        setAllCategoryToOnScrollListenerAsync();
    }

    private void setAllCategoryToOnScrollListenerAsync() {
        AsyncDatabaseHelper.getCategoryAll(new AutomatikInvokerTaskListener<Category>() {
            @Override
            public void onTaskFinished(Category result) {
                // The listener is created here if no category was found at startup.
                if (result != null) {
                    // A null result leaves the scroll listener unchanged.
                    handleUpdateOnScrollListener(result);
                }
            }
        });
    }
}
