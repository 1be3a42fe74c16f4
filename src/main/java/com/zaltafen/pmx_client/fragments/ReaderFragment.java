/*
 * Drives the reader screen for one edition, whose cover comes as JSON in the launching intent, as
 * a view pager of page fragments. onCreateView builds the views from that cover and the stored
 * edition. Between onResume and onPause the fragment is registered on the event bus and reacts to
 * edition, download, toolbar, hotzone and purchase events. A page selection flows from the pager
 * through onPageSelected into the edition's current page, the stored last page, payment and
 * bookmark handling, download priority and a one-second delayed action that loads the high-quality
 * bitmap. Background bitmap tasks report back through onPageBitmapLoaded or onPageLoadingFailed,
 * and all these paths share mEdition, mCover and the pager adapter.
 */
package com.zaltafen.pmx_client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.adapters.ReaderPageViewAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.FragmentNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.listener.OnPageLoadedListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.widgetdata.SharedWidgetData;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.task.PageBitmapWorkerTask;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.StorageLimitHandler;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkAddedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkDeletedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ChangePaymentPageTitleEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DownloadEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadInitializedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionPersistingFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionRequestFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickMissedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageSelectedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarBookmarkItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarImageItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarPageClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarSearchResultClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadedEvent;
import com.zaltafen.pmx_client.views.DownloadProgressBar;
import com.zaltafen.pmx_client.views.ImageZoomView;
import com.zaltafen.pmx_client.views.PmxBookmarkButton;
import com.zaltafen.pmx_client.views.PmxViewPager;
import com.zaltafen.pmx_client.views.progresscircle.CircularProgressView;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;
import com.squareup.otto.Subscribe;

import java.io.Reader;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment of reader activity.
 */
public class ReaderFragment extends BaseFragment implements OnPageLoadedListener, ViewPager.OnPageChangeListener {

  // -------------------------------------------------------------------------------------------
  // Constants

  private static final String LOG_TAG = ReaderFragment.class.getSimpleName();

  // -------------------------------------------------------------------------------------------
  // Members

  private PmxViewPager mViewPager;

  // the adapter for reader
  private ReaderPageViewAdapter mViewPagerAdapter;

  // the current edition
  private Edition mEdition;

  // the current cover
  private Cover mCover;

  // the layout of readerFragment
  private View mLayout;

  // counter of loading failed pictures
  private int mPageLoadFailedCounter;

  // the progress bar of file download
  private DownloadProgressBar mDownloadProgressBar;

  // the sliding menu of the reader
  private SlidingMenu mSlidingMenu;

  // the downloadmanager to start fragment related downloads
  private DownloadManager mDownloadManager;

  // true if the device is in portrait mode
  private boolean mIsPortrait;

  // timer action, started when a page is selected
  private TimerTask mDelayedActionsTask;
  /**
   * One Timer per fragment, so its single worker thread runs every delayed page action in turn.
   * The thread stays alive until onDestroy cancels the timer, and a cancelled Timer accepts no new
   * schedules.
   */
  private final Timer mDelayedActionsTimer = new Timer();

  // the current scroll state
  private int mScrollState;

  /**
   * Set once in onCreateView from whether the search_result extra is non-empty. It is not reset
   * when getSearchResultFromIntent later removes that extra, so payment-page titles and log labels
   * keep treating the reader as opened by search.
   */
  private boolean mIsOpenedBySearch;

  /**
   * Shown only for preview editions on non-payment pages (see handlePaymentButtonVisibility);
   * stays null when the fragment starts without a cover.
   */
  private View mJumpToPaymentButton;

  /**
   * Looked up in initViewsWithCover before the adapter's zoom listener is created, because that
   * listener uses it; null when no cover was found.
   */
  private PmxBookmarkButton mBookmarkButton;


  // -------------------------------------------------------------------------------------------
  // Public Methods - Lifecycle

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The download manager is a shared singleton, fetched here once and used for priority changes,
    // running-state checks and single page downloads.
    mDownloadManager = DownloadManager.getInstance();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {
    // Inflated without a parent; the caller attaches the returned view.
    mLayout = inflater.inflate(R.layout.reader_fragment, null);
    // Orientation is read once here, so every position/index conversion in this fragment keeps the
    // orientation the view was created with.
    mIsPortrait = Utils.isDeviceInPortrait();

    // Order matters: the cover must be parsed first, because tryInitEdition loads the edition by
    // the cover's edition id and handleInitViews picks the error or the normal layout from whether
    // mCover is set.
    initIntentExtras();
    initIsOpenedBySearch();
    tryInitEdition();
    handleInitViews();

    return mLayout;
  }

  private void initIntentExtras() {
    if (isAdded()) {
      // The cover arrives as a JSON string under the "cover" extra; with no extras mCover stays
      // null and the error layout is shown.
      final Bundle bundle = getActivity().getIntent().getExtras();

      if (bundle != null) {
        tryInitCover(bundle);
      }
    }
  }

  private void tryInitCover(final Bundle bundle) {
    try {
      initCover(bundle);

    } catch (Exception e) {
      // Any parse failure is only logged and leaves mCover null, which sends onCreateView to the
      // error layout and keeps the event bus unregistered.
      Log.e(LOG_TAG, ":: tryInitCover ::", e);
    }
  }

  private void initCover(final Bundle bundle) throws Exception {
    final String coverAsString = bundle.getString("cover");
    mCover = GsonHelper.parseCoverFromJson(coverAsString);
  }

  private void initIsOpenedBySearch() {
    final Activity activity = getActivity();

    if (activity != null) {
      final String searchResultAsJson = activity.getIntent().getStringExtra("search_result");
      // TextUtils.isEmpty treats both a missing extra (null) and an empty string as not opened by
      // search.
      mIsOpenedBySearch = !TextUtils.isEmpty(searchResultAsJson);
    }
  }

  private void tryInitEdition() {
    try {
      initEdition();

    } catch (EditionNotFoundException e) {
      // An edition missing from the database is not fatal; mEdition stays null until an
      // EditionParsedEvent or EditionDidNotChangeEvent for this cover supplies it.
      Log.e(LOG_TAG, ":: tryInitEdition ::" + e.getMessage());
    }
  }

  private void initEdition() throws EditionNotFoundException {
    if (mCover != null) {
      mEdition = DatabaseHelper.getEdition(mCover.mEditionId);
    }
  }

  private void handleInitViews() {
    if (mCover == null) {
      // Without a cover nothing else is built, so the pager, adapter, bookmark button and sliding
      // menu all stay null; the event bus is never registered in that case, which keeps their
      // handlers from running.
      initViewsWithoutCover();

    } else {
      initViewsWithCover();
    }
  }

  private void initViewsWithoutCover() {
    // The error layout reuses the progress views: it hides the spinner and shows the sad smiley
    // with an error text.
    final CircularProgressView progressCircle = (CircularProgressView) mLayout.findViewById(R.id.reader_page_progress_circle);
    final View sadSmiley = mLayout.findViewById(R.id.reader_page_progress_smiley);
    final TextView progressText = (TextView) mLayout.findViewById(R.id.reader_page_progress_text);

    progressCircle.setVisibility(View.INVISIBLE);
    sadSmiley.setVisibility(View.VISIBLE);
    progressText.setText(R.string.error_init_reader_fragment);
  }

  private void initViewsWithCover() {
    // Order: the bookmark button must exist before the adapter's zoom listener uses it, and the
    // view pager must exist before the sliding menu ignores it and before the adapter is set on
    // it.
    initBackgroundColor();
    initBookmarkButton();
    initViewPager();
    initSlidingMenu();
    initViewPagerAdapter();
    initJumpToPaymentButton();
  }

  private void initBackgroundColor() {
    mLayout.findViewById(R.id.reader_fragment_container).setBackgroundColor(PreferencesHelper.getReaderBackgroundColor());
  }

  private void initBookmarkButton() {
    mBookmarkButton = (PmxBookmarkButton) mLayout.findViewById(R.id.page_bookmark_button);
  }

  private void initSlidingMenu() {
    mSlidingMenu = ((ReaderActivity) getActivity()).getSlidingMenu();
    // The pager is registered as ignored by the sliding menu so horizontal page swipes are not
    // taken as menu drags.
    mSlidingMenu.addIgnoredView(mViewPager);
  }

  private void initViewPager() {
    mViewPager = (PmxViewPager) mLayout.findViewById(R.id.reader_fragment_view_pager);
    // This fragment is the pager's page listener, so onPageSelected and onPageScrollStateChanged
    // below receive its page and scroll changes.
    mViewPager.setOnPageChangeListener(this);
  }

  private void initViewPagerAdapter() {
    // mEdition may still be null here when the edition is not yet in the database; refreshEdition
    // is called later once it is parsed.
    mViewPagerAdapter = new ReaderPageViewAdapter(getFragmentManager(), mContext, mEdition);
    mViewPagerAdapter.setOnInteractionChangedListener(new OnInteractionChangedListener() {
      @Override
      public void onZoomChanged(final ZoomMode zoomMode) {
        mBookmarkButton.animateIfAllowed(zoomMode);
        // Swiping between pages is allowed only while the page is fully zoomed out, so a pan
        // inside a zoomed page does not change the page.
        mViewPager.setPagingEnabled(zoomMode.equals(ZoomMode.ZOOMED_OUT));
      }
    });

    mViewPager.setAdapter(mViewPagerAdapter);
  }

  private void initJumpToPaymentButton() {
    mJumpToPaymentButton = mLayout.findViewById(R.id.reader_jump_to_payment_page_button);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Registration requires a cover because every subscriber reads mCover or the views built with
    // it.
    tryRegisterEventBusIfPossible();
    // The bar is created here only when an edition exists and no bar was made yet, then refreshed
    // with the files on disk.
    initDownloadProgressBarIfNeeded();
    updateDownloadProgressBar();
  }

  private void tryRegisterEventBusIfPossible() {
    if (mCover != null) {
      tryRegisterEventBus();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    tryUnregisterEventBusIfPossible();
  }

  private void tryUnregisterEventBusIfPossible() {
    if (mCover != null) {
      tryUnregisterEventBus();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancelling discards any pending delayed page action, so no task fires on the timer thread
    // after the fragment is destroyed.
    mDelayedActionsTimer.cancel();
  }


  // -------------------------------------------------------------------------------------------
  // Public Methods - OnViewPagerListener

  @Override
  public void onPageScrollStateChanged(final int state) {
    // handleScrollState runs before mScrollState is updated, so it still sees the previous state.
    // Example: DRAGGING followed by IDLE (a drag that never settled onto another page) may toggle
    // the menu, while SETTLING followed by IDLE does not.
    handleScrollState(state);
    mScrollState = state;
  }

  private void handleScrollState(final int state) {
    if (state == ViewPager.SCROLL_STATE_IDLE) {
      handleOpenMenu();
    }
  }

  private void handleOpenMenu() {
    // The menu toggles only when the previous scroll state was not settling, the edition's current
    // page index (0 when unset) is above 0 and the edition is not a preview.
    if (!isScrollStateSettling() && mEdition.getCurrentPageIndex(0) > 0 && !isPreview()) {
      mSlidingMenu.toggle();
    }
  }

  private boolean isScrollStateSettling() {
    return mScrollState == ViewPager.SCROLL_STATE_SETTLING;
  }


  @Override
  public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
  }

  @Override
  public void onPageSelected(final int position) {
    // The page state is updated first so the delayed actions, scheduled one second later, act on
    // the page just selected.
    setPageSelected(position);
    startDelayedActions();
  }

  private void setPageSelected(final int position) {
    // The last selected page is stored asynchronously as a page index, not a pager position, so it
    // survives a change of orientation.
    AsyncDatabaseHelper.setLastSelectedPageIndex(mCover.mEditionId, convertViewPagerPositionToPageIndex(position));

    // Must run before the payment, bookmark and toolbar steps below, which all read the edition's
    // current page.
    setPageToEditionByPosition(position);

    handlePaymentPageIfPossible();
    handlePaymentButtonVisibility();
    setToolbarPageSelected(position);
    setPageToHighPriorityDownloadIfNeeded();
    handleLogFlurryEventShowPage();
  }

  private void setPageToEditionByPosition(final int position) {
    final int pageIndex = convertViewPagerPositionToPageIndex(position);
    mEdition.setCurrentPage(pageIndex);
  }

  private int convertViewPagerPositionToPageIndex(final int position) {
    // Portrait returns the position unchanged. In landscape position 0 holds index 0 alone and
    // every later position holds a spread starting at an odd index: position p gives 2p − 1, so
    // position 3 gives index 5.
    return !mIsPortrait
            ? position == 0
            ? 0
            : position * 2 - 1
            : position;
  }


  private void handlePaymentPageIfPossible() {
    if (mEdition != null) {
      handlePaymentPage();
    }
  }

  private void handlePaymentPage() {
    // On the payment page the bookmark button is hidden and the jump button removed; any other
    // page gets its bookmark button positioned, shown and marked from the database.
    if (mEdition.isCurPagePayment()) {
      mBookmarkButton.hide();
      handleSetPaymentTitleToOpenedBySearch();
      hideJumpToPaymentButton();
      handleLogPaymentPage();

    } else {
      handleBookmarkButton();
    }
  }

  private void hideJumpToPaymentButton() {
    mJumpToPaymentButton.setVisibility(View.GONE);
  }

  private void handleSetPaymentTitleToOpenedBySearch() {
    if (isOpenedBySearch()) {
      setPaymentTitleToOpenedBySearch();
    }
  }

  private void setPaymentTitleToOpenedBySearch() {
    // Posted for whatever view shows the payment page title, asking it to use the search text
    // instead of its default.
    EventBusProvider.getInstance().post(new ChangePaymentPageTitleEvent(R.string.paymentpage_search_text));
  }

  private boolean isOpenedBySearch() {
    return mIsOpenedBySearch;
  }

  private void handleLogPaymentPage() {
    // The label tells analytics whether the payment page was reached from a search launch or by
    // sliding through pages.
    FlurryHelper.logReaderEvent(
            "reader_show_paymentpage",
            mCover,
            isOpenedBySearch() ? "search" : "pageSlide"
    );
  }

  private void handleBookmarkButton() {
    handleBookmarkPositionInLandscape();
    showBookmarkButtonIfAllowed();
    tryHandleBookmarkSelectionAsync();
  }

  private void handleBookmarkPositionInLandscape() {
    if (isLastPageInLandscape()) {
      // In landscape the last page can stand alone on the right, so the button uses a separate
      // position there; a one-page edition, where the last page is also the first, keeps the
      // normal position.
      mBookmarkButton.setLastPagePosition();

    } else {
      mBookmarkButton.setNormalPagePosition();
    }
  }

  private boolean isLastPageInLandscape() {
    return !mIsPortrait && mEdition.isCurrentPageLastPage() && !mEdition.isCurrentPageFirstPage();
  }

  public void showBookmarkButtonIfAllowed() {
    mBookmarkButton.showIfAllowed();
  }

  /**
   * Public so callers outside this fragment can refresh the bookmark state of the current page.
   */
  public void tryHandleBookmarkSelectionAsync() {
    try {
      handleBookmarkSelectionAsync();

    } catch (PageNotFoundException e) {
      // Thrown when the edition has no current page; the button then keeps its previous selected
      // state.
      Log.e(LOG_TAG, ":: tryHandleBookmarkSelectionAsync ::", e);
    }
  }

  private void handleBookmarkSelectionAsync() throws PageNotFoundException {
    AsyncDatabaseHelper.isPageBookmarked(mEdition.getCurrentPage(), new AutomatikInvokerTaskListener<Boolean>() {
      @Override
      public void onTaskFinished(final Boolean isBookmarked) {
        // The database answer arrives asynchronously and sets the selected state, so a quick page
        // change can briefly show the state of the page left behind.
        mBookmarkButton.setSelected(isBookmarked);
      }
    });
  }

  private void handlePaymentButtonVisibility() {
    // The jump-to-payment button appears only on preview editions and never while the payment page
    // itself is shown.
    if (isPreview() && !mEdition.isCurPagePayment()) {
      mJumpToPaymentButton.setVisibility(View.VISIBLE);

    } else {
      hideJumpToPaymentButton();
    }
  }

  private boolean isPreview() {
    // A null edition counts as not a preview, so callers need no null check of their own.
    return mEdition != null && mEdition.mIsPreview;
  }

  private void setToolbarPageSelected(final int position) {
    // Toolbar views receive the page index, not the pager position, through this event.
    EventBusProvider.getInstance().post(new PageSelectedEvent(convertViewPagerPositionToPageIndex(position)));
  }

  private void setPageToHighPriorityDownloadIfNeeded() {
    // Priority changes are only sent while a download of this edition runs; with no download there
    // is nothing to reorder.
    if (mDownloadManager.isDownloadRunning(mEdition.mId)) {
      trySetPageToHighPriorityDownload();
    }
  }

  private void trySetPageToHighPriorityDownload() {
    try {
      setCurrentPageToHighPriorityDownload();

    } catch (PageNotFoundException e) {
      Log.e(LOG_TAG, ":: trySetPageToHighPriorityDownload ::" + e, e);
    }
  }

  private void setCurrentPageToHighPriorityDownload() throws PageNotFoundException {
    if (mEdition != null) {
      setPageToHighPriorityDownload(mEdition.getCurrentPageId());
    }
  }

  private void setPageToHighPriorityDownload(final long pageId) throws PageNotFoundException {
    if (mIsPortrait) {
      mDownloadManager.setPageToHighPriority(pageId);

    } else {
      mDownloadManager.setPageToHighPriority(pageId);
      mDownloadManager.setPageToHighPriority(mEdition.getPageIdOfPageNextToCurrentPage());
    }
  }

  private void handleLogFlurryEventShowPage() {
    // The previous page's timed event is ended on every selection, so each page view is timed from
    // its own selection; payment pages start no new one.
    FlurryHelper.endTimedEvent("reader_show_page");

    if (!mEdition.isCurPagePayment()) {
      FlurryHelper.logReaderEvent("reader_show_page", mEdition);
    }
  }

  private void startDelayedActions() {
    if (mViewPagerAdapter != null) {
      // A pending task is cancelled so a quick page swipe does not fire the action for a page
      // already left behind; cancelling a task that already ran does nothing.
      if (mDelayedActionsTask != null) {
        mDelayedActionsTask.cancel();
      }

      mDelayedActionsTask = new TimerTask() {
        @Override
        public void run() {
          animateWidgetsAndLoadHighQualityPageOnUIThread();
        }
      };

      // All calls share the fragment's Timer thread, released in onDestroy. The task runs after one
      // second off the UI thread, so it hands its work back via runOnUiThread.
      mDelayedActionsTimer.schedule(mDelayedActionsTask, 1000L);
    }
  }

  private void animateWidgetsAndLoadHighQualityPageOnUIThread() {
    // The timer thread can fire after the fragment is detached, when getActivity() would return
    // null, so the work is skipped then.
    if (isAdded()) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          tryAnimateWidgetsAndLoadHighQualityPage();
        }
      });
    }
  }

  private void tryAnimateWidgetsAndLoadHighQualityPage() {
    try {
      animateWidgetsAndLoadHighQualityPage();

    } catch (FragmentNotFoundException e) {
      Log.e(LOG_TAG, ":: tryAnimateWidgetsAndLoadHighQualityPage ::", e);
    }
  }

  private void animateWidgetsAndLoadHighQualityPage() throws FragmentNotFoundException {
    // Throws FragmentNotFoundException when the adapter has no current PageFragment, which the
    // caller only logs.
    final PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
    fragment.animateWidgetsControls();

    if (!fragment.mImageView.mIsHighQuality) {
      // Sample size 1 decodes at full resolution; loading is skipped when the image view already
      // shows the high-quality bitmap.
      loadBitmapWithListener(fragment, 1, false);
    }
  }

  /**
   * Implementation of callback after loading the bitmap {@link com.zaltafen.pmx_client.task.PageBitmapWorkerTask#setOnPageLoadedListener(com.zaltafen.pmx_client.listener.OnPageLoadedListener)}
   */
  @Override
  public void onPageBitmapLoaded(final ImageZoomView imageView) {
    // Runs after each bitmap that was loaded with this fragment as listener: progress container
    // hidden, bookmark button placed once, and a pending search result handled.
    tryHidePageProgressContainer();

    handleBookmarkButtonPosition(imageView);

    handleIfOpenedBySearch();
  }

  private void tryHidePageProgressContainer() {
    try {
      hidePageProgressContainer();

    } catch (FragmentNotFoundException e) {
      Log.e(LOG_TAG, ":: tryHidePageProgressContainer :: " + e.getMessage());
    }
  }

  /**
   * Hide the progress container of the current page fragment.
   */
  public void hidePageProgressContainer() throws FragmentNotFoundException {
    final PageFragment currentFragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
    currentFragment.handleEmptyPageViewsVisibility();
  }

  private void handleBookmarkButtonPosition(final ImageZoomView imageView) {
    // The button is positioned from the first loaded page image only; later loads keep that
    // position.
    if (!mBookmarkButton.isPositionSet()) {
      mBookmarkButton.calcPosition(imageView);

      handleBookmarkPositionInLandscape();
      handleBookmarkButtonInAnimation();
    }
  }

  private void handleBookmarkButtonInAnimation() {
    if (!mEdition.isCurPagePayment()) {
      mBookmarkButton.animateInIfAllowed();
    }
  }

  private void handleIfOpenedBySearch() {
    // Reading the search result removes it from the intent, so a search launch is handled by the
    // first of onPageBitmapLoaded or handleResponseFromDownloadManager to get here, and later
    // calls find nothing.
    final SearchResult result = getSearchResultFromIntent();

    if (result != null) {
      setPaymentTitleToOpenedBySearch();
      handleSearchResultDisplay(result);
    }
  }

  private SearchResult getSearchResultFromIntent() {
    if (isAdded()) {
      final Intent intent = getActivity().getIntent();
      final String searchResultAsJson = intent.getStringExtra("search_result");

      if (!TextUtils.isEmpty(searchResultAsJson)) {
        final SearchResult result = GsonHelper.parseSearchResultFromJson(searchResultAsJson);
        // Removing the extra makes the search result one-shot, so recreating the fragment or
        // loading another bitmap does not jump back to the hit.
        intent.removeExtra("search_result");

        return result;
      }
    }

    return null;
  }

  private void handleSearchResultDisplay(final SearchResult result) {
    // The page is selected before the article opens and the hotzone animates, so both work on the
    // page of the result.
    selectPageByIndex(result.mPageIndex);

    handleOpenArticleActivityIfAllowed(result.mTextWidgetId, result.mArticleText);
    tryShowTextHotzoneOfSearchResult(result);
  }

  private void handleOpenArticleActivityIfAllowed(final long widgetId, final String articleText) {
    if (isOpenArticleAllowed()) {
      handleOpenArticleActivity(widgetId, articleText);
      FlurryHelper.logOpenTextEvent(mEdition, widgetId);
    }
  }

  private boolean isOpenArticleAllowed() {
    // Articles open only when the edition has text mode, the fragment is attached for launching,
    // and the current page is not the payment page.
    return mEdition.mIsTextModeEnabled && isAdded() && !mEdition.isCurPagePayment();
  }

  private void handleOpenArticleActivity(final long widgetId, final String articleText) {
    // While the edition updater runs the article is launched with its text directly; otherwise it
    // is launched by widget id.
    if (mDownloadManager.isEditionUpdaterRunning()) {
      ActivityLauncher.launchArticleActivity(mContext, articleText);

    } else {
      ActivityLauncher.launchArticleActivity(mContext, widgetId);
    }
  }

  private void tryShowTextHotzoneOfSearchResult(final SearchResult result) {
    try {
      showTextHotzoneOfSearchResult(result);

    } catch (FragmentNotFoundException e) {
      Log.e(LOG_TAG, ":: tryShowTextHotzoneOfSearchResult ::", e);
    }
  }

  private void showTextHotzoneOfSearchResult(final SearchResult result) throws FragmentNotFoundException {
    final PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
    fragment.animateSearchResult(result.mTextWidgetId);
  }

  @Override
  public void onPageLoadingFailed() {
    tryHandleReloadLowQualityImage();
  }

  private void tryHandleReloadLowQualityImage() {
    try {
      handleReloadLowQualityImage();

    } catch (FragmentNotFoundException e) {
      Log.e(LOG_TAG, ":: tryHandleReloadLowQualityImage ::", e);
    }
  }

  private void handleReloadLowQualityImage() throws FragmentNotFoundException {
    final PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);

    // Up to two retries at sample size 2 (half resolution) are made without listener, so this
    // fragment is not the callback for them. On the third failure report the counter is reset to 0
    // and nothing is reloaded.
    if (mPageLoadFailedCounter < 2) {
      mPageLoadFailedCounter++;
      loadBitmapWithoutListener(fragment, 2, false);

    } else {
      mPageLoadFailedCounter = 0;
    }
  }

  private void showShortToast(int stringResId) {
    toastShort(stringResId);
  }

  // -------------------------------------------------------------------------------------------
  // Public Methods - Otto

  @Subscribe
  public void onEditionParsed(final EditionParsedEvent event) {
    handleResponseFromDownloadManager(event.mEdition);
  }

  private void handleResponseFromDownloadManager(final Edition editionInDownload) {
    // Events for other editions are ignored; only the edition of this reader's cover updates the
    // views.
    if (editionInDownload.mId == mCover.mEditionId) {
      // The edition shown before, compared with the new one for a changed text mode.
      final Edition edition = mEdition == null ? editionInDownload : mEdition;

      hideReaderProgressContainer();
      // Replaces mEdition and refreshes the pager; the previous edition was captured above so the
      // text mode comparison below still sees the old value.
      setEditionAndRefreshViewPager(editionInDownload);
      notifyDataSetChangedAtViewPagerIfTextModeChanged(editionInDownload, edition);
      initDownloadProgressBar();
      handleIfOpenedBySearch();
      // Called again after any search result handling, so the selected page also follows the
      // intent page extra or the edition's current page.
      handleCurrentPageSelection();
    }
  }

  /**
   * Hide the reader progress container.
   */
  public void hideReaderProgressContainer() {
    mLayout.findViewById(R.id.reader_fragment_progress_container).setVisibility(View.GONE);
  }

  /**
   * Set the current Edition and use it for the View Pager.
   *
   * @param edition The Edition
   */
  public void setEditionAndRefreshViewPager(final Edition edition) {
    // The current page is copied from the previous edition before mEdition is replaced, because
    // getCurrentPage reads the old edition.
    trySetCurrentPageToEdition(edition);

    mEdition = edition;

    refreshViewPagerIfPossible();
    handlePaymentButtonVisibility();
  }

  private void trySetCurrentPageToEdition(final Edition edition) {
    try {
      edition.setCurrentPage(getCurrentPage());

    } catch (PageNotFoundException e) {
      // The old page no longer exists in the new edition: payment handling runs against the old
      // edition, then the new edition is moved to its payment page if it needs one.
      Log.e(LOG_TAG, ":: trySetCurrentPageToEdition ::" + e.getMessage());
      handlePaymentPageIfPossible();

      edition.setCurrentPageToPaymentIfNeeded();

    } catch (Exception e) {
      // Also reached when mEdition is still null (EditionNotFoundException), which leaves the new
      // edition's current page as it came.
      Log.e(LOG_TAG, ":: trySetCurrentPageToEdition ::", e);
    }
  }

  private Page getCurrentPage() throws PageNotFoundException, EditionNotFoundException {
    if (mEdition == null) {
      throw new EditionNotFoundException();
    }

    return mEdition.getCurrentPage();
  }

  private void refreshViewPagerIfPossible() {
    if (mViewPagerAdapter != null) {
      refreshViewPager();
    }
  }

  private void refreshViewPager() {
    // The adapter gets the new edition first so page selection below uses its page count.
    mViewPagerAdapter.refreshEdition(mEdition);

    setInitialCurrentPageIfNeeded();
    handleCurrentPageSelection();
    handleFirstPageInitialisation();
  }

  private void setInitialCurrentPageIfNeeded() {
    // An edition with no current page yet starts at position 0, which is index 0 in both
    // orientations.
    if (!mEdition.isCurrentPageSet()) {
      setPageToEditionByPosition(0);
    }
  }

  private void handleCurrentPageSelection() {
    final int pageIndex = getCurrentPageIndex();
    // Index 0 is stored explicitly because selecting the pager item already shown does not call
    // onPageSelected, which otherwise stores the page.
    persistPageIndexIfZero(pageIndex);
    selectPageByIndex(pageIndex);
    // The page from the intent applies once, like the search result; later the selected page does.
    if (isAdded()) {
      getActivity().getIntent().removeExtra(ReaderActivity.INTENT_KEY_PAGE_INDEX);
    }
  }

  private int getCurrentPageIndex() {
    // The intent page index wins when present; without it a payment edition goes to index
    // getPagesCount(), past the last real page, and any other edition to its current page index or
    // 0.
    int pageIndex = getPageIndexFromIntent(-1);

    if (pageIndex <= -1) {
      pageIndex = mEdition.isCurPagePayment()
              ? mEdition.getPagesCount()
              : mEdition.getCurrentPageIndex(0);
    }

    return pageIndex;
  }

  private int getPageIndexFromIntent(final int defaultIndex) {
    return isAdded() ? getActivity().getIntent().getIntExtra("page_index", defaultIndex)
            : defaultIndex;
  }

  private void persistPageIndexIfZero(final int pageIndex) {
    if (pageIndex == 0) {
      // Mirrors what setPageSelected would do, for the same reason as the caller's persist step.
      mEdition.setCurrentPage(0);
      AsyncDatabaseHelper.setLastSelectedPageIndex(mCover.mEditionId, 0);
    }
  }

  private void handleFirstPageInitialisation() {
    // At index 0 the pager usually stays on its first item, so onPageSelected does not fire; the
    // bookmark state and delayed actions are started here instead.
    if (getCurrentPageIndex() == 0) {
      tryHandleBookmarkSelectionAsync();
      startDelayedActions();
    }
  }

  private void selectPageByIndex(final int pageIndex) {

    final int viewPagerPosition;
    // Indices at or beyond the page count go through getPageIndexByPagePosition with index + 1
    // before conversion.
    if (pageIndex < mEdition.getPagesCount()) {
      // Example in landscape with 12 pages: index 5 gives position 3 and index 6 also gives
      // position 3, the same spread.
      viewPagerPosition = convertPageIndexToViewPagerPosition(pageIndex);

    } else {
      viewPagerPosition = convertPageIndexToViewPagerPosition(mEdition.getPageIndexByPagePosition(pageIndex + 1));
    }

    // setCurrentItem limits the position to the adapter's item range.
    mViewPager.setCurrentItem(viewPagerPosition);
  }

  private int convertPageIndexToViewPagerPosition(final int pageIndex) {
    // Inverse of convertViewPagerPositionToPageIndex: in landscape index 0 maps to 0, even k to
    // k/2 and odd k to k/2 + 1, so both pages of a spread share a position.
    return !mIsPortrait
            ? pageIndex == 0
            ? 0
            : pageIndex % 2 == 0
            ? pageIndex / 2
            : pageIndex / 2 + 1
            : pageIndex;
  }

  private void notifyDataSetChangedAtViewPagerIfTextModeChanged(final Edition editionInDownload, final Edition edition) {
    // Only a change of text mode forces the adapter to rebuild its items; other updates rely on
    // refreshEdition alone.
    if (edition.mIsTextModeEnabled != editionInDownload.mIsTextModeEnabled) {
      mViewPagerAdapter.notifyDataSetChanged();
    }
  }

  private void initDownloadProgressBar() {
    // The bar maximum is the number of downloadable files; progress counts files on disk (opened
    // video and audio files too), and the bar hides once it reaches the maximum.
    mEdition.getDownloadableFilesCountAsync(new AutomatikInvokerTaskListener<Integer>() {
      @Override
      public void onTaskFinished(final Integer filesCount) {
        // The bar is looked up only inside the callback, so mDownloadProgressBar stays null until
        // the count is known and updates before that are skipped.
        mDownloadProgressBar = (DownloadProgressBar) mLayout.findViewById(R.id.reader_download_progress_bar);
        mDownloadProgressBar.setMax(filesCount);
        updateDownloadProgressBar();
      }
    });
  }

  @Subscribe
  public void onEditionDidNotChange(final EditionDidNotChangeEvent event) {
    handleResponseFromDownloadManager(event.mEdition);
  }

  @Subscribe
  public void onEditionPersistingFailed(final EditionPersistingFailedEvent event) {
    // After a failed persist the cached ETag for the edition URL is dropped, so the edition
    // request is not answered from that cache entry next time.
    toastLong(R.string.toast_error_persist_edition_failed);
    ETagCache.removeETag(mCover.mEditionRequestUrl);
  }

  @Subscribe
  public void onEditionRequestFailed(final EditionRequestFailedEvent event) {
    toastLong(R.string.toast_error_edition_request_failed, event.mMessage);
    // Same ETag removal as above; the server's message is included in the toast.
    ETagCache.removeETag(mCover.mEditionRequestUrl);
  }

  @Subscribe
  public void onEditionDownloadInitialized(final EditionDownloadInitializedEvent event) {
    // A new download starts with the page the reader shows, plus its neighbour in landscape.
    trySetPageToHighPriorityDownload();
  }

  @Subscribe
  public void onPageDownloaded(final PageDownloadedEvent event) {
    if (belongsEventToCurrentEdition(event)) {
      handleDownloadedPage();
    }
  }

  private boolean belongsEventToCurrentEdition(final DownloadEvent event) {
    try {
      // Any exception while reading the event's edition id counts as not belonging to this
      // edition.
      return mEdition != null && event.getEditionId() == mEdition.mId;

    } catch (Exception e) {
      Log.e(LOG_TAG, ":: belongsEventToCurrentEdition ::", e);
    }

    return false;
  }

  private void handleDownloadedPage() {
    tryRefreshPage();
    // Each downloaded page refreshes the bar from the file count on disk, not from a running
    // counter, so missed events do not skew it.
    updateDownloadProgressBar();
  }

  private void tryRefreshPage() {
    try {
      refreshPage();

    } catch (FragmentNotFoundException e) {
      Log.e(LOG_TAG, ":: tryRefreshPage ::", e);
    }
  }

  private void refreshPage() throws FragmentNotFoundException {
    final PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
    fragment.animateWidgetsControls();

    // A page downloaded after a low-quality load is redrawn at full resolution; one already in
    // high quality is left as is.
    if (!fragment.isHighQualityLoaded()) {
      loadBitmapWithListener(fragment, 1, false);
    }
  }

  /**
   * Call load bitmap with this fragment as listener {@link #loadBitmap(com.zaltafen.pmx_client.fragments.PageFragment, int, boolean, OnPageLoadedListener)}.
   *
   * @param inSampleSize The sample size, 1 for high quality, 2 for low quality.
   */
  public void loadBitmapWithListener(final PageFragment currentFragment, final int inSampleSize, final boolean animated) {
    loadBitmap(currentFragment, inSampleSize, animated, this);
  }

  private void loadBitmap(final PageFragment currentFragment, final int inSampleSize, final boolean animated, final OnPageLoadedListener pageLoadedListener) {
    // isAllowedToLoadPage runs first and may cancel a task already bound to the same image view
    // for another path.
    if (isAllowedToLoadPage(currentFragment) && currentFragment.isAdded()) {
      final ImageZoomView imageView = currentFragment.mImageView;

      final PageBitmapWorkerTask task = new PageBitmapWorkerTask(imageView, inSampleSize, animated);
      task.setOnPageLoadedListener(pageLoadedListener);

      // The current image is used as placeholder so the view keeps showing something while the new
      // bitmap decodes; it may be null.
      final Bitmap bitmap = createPlaceHolderBitmap(imageView);
      // The drawable holds a reference to its task, which lets cancelPotentialWork find and
      // compare the running work for this image view.
      final AsyncDrawable<PageBitmapWorkerTask> asyncDrawable = new AsyncDrawable<PageBitmapWorkerTask>(getResources(), bitmap, task);
      imageView.setImageDrawable(asyncDrawable);
      // Measuring with unspecified sizes (0, 0) makes the view take the placeholder's dimensions
      // before decoding starts.
      imageView.measure(0, 0);

      // Both paths go to the task; the second is null when the position shows one page.
      Utils.executeBackgroundTask(task, currentFragment.mPrimeImagePath, currentFragment.mSecondImagePath);
    }
  }

  /**
   * Call load bitmap just like {@link #loadBitmapWithListener(com.zaltafen.pmx_client.fragments.PageFragment, int, boolean)} but without listener.
   *
   * @param inSampleSize The sample size, 1 for high quality, 2 for low quality.
   */
  private void loadBitmapWithoutListener(final PageFragment currentFragment, final int inSampleSize, final boolean animated) {
    loadBitmap(currentFragment, inSampleSize, animated, null);
  }

  private Bitmap createPlaceHolderBitmap(final ImageZoomView imageView) {
    Bitmap bitmap = null;

    // Without a drawable there is nothing to copy and null is returned.
    if (imageView.getDrawable() != null) {
      imageView.setDrawingCacheEnabled(true);
      bitmap = imageView.getDrawingCache(true);

      if (bitmap == null) {
        try {
          // RGB_565 uses two bytes per pixel, half of ARGB_8888, which reduces memory for a
          // full-page copy; createBitmap throws for a width or height of 0, caught below.
          bitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.RGB_565);

          final Canvas canvas = new Canvas(bitmap);
          imageView.draw(canvas);

        } catch (OutOfMemoryError e) {
          Log.e(LOG_TAG, "OutOfMemoryError while loading placeholder bitmap");

        } catch (Exception e) {
          Log.e(LOG_TAG, "Error while loading placeholder bitmap - width or height was <= 0");
        }
      }
    }

    return bitmap;
  }

  private boolean isAllowedToLoadPage(final PageFragment currentFragment) {
    return mIsPortrait
            ? isAllowedToLoadPageInPortrait(currentFragment)
            : isAllowedToLoadPageInLandscape(currentFragment);
  }

  private boolean isAllowedToLoadPageInPortrait(final PageFragment currentFragment) {
    // A null prime path counts as existing, so the decision then rests only on
    // cancelPotentialWork.
    final boolean isPageFileExist = currentFragment.mPrimeImagePath == null
            || FileHelper.isFile(currentFragment.mPrimeImagePath);

    final boolean isAllowedToLoadPage = PageBitmapWorkerTask.cancelPotentialWork(currentFragment.mPrimeImagePath, currentFragment.mImageView);

    return isPageFileExist && isAllowedToLoadPage;
  }

  private boolean isAllowedToLoadPageInLandscape(final PageFragment currentFragment) {
    final boolean isFirstPageFileExist = currentFragment.mPrimeImagePath == null
            || FileHelper.isFile(currentFragment.mPrimeImagePath);

    final boolean isAllowedToLoadNextPage = PageBitmapWorkerTask.cancelPotentialWork(currentFragment.mPrimeImagePath, currentFragment.mImageView);

    if (currentFragment.mPrimeImagePath == null) {
      // A null prime path is accepted in landscape only on the first page, whose spread holds a
      // single page, unless no edition is loaded yet.
      return mEdition == null ? isAllowedToLoadNextPage : mEdition.isCurrentPageFirstPage() && isAllowedToLoadNextPage;

    } else if (currentFragment.mSecondImagePath == null) {
      return isFirstPageFileExist && isAllowedToLoadNextPage;

    } else {
      final boolean isSecondPageFileExist = FileHelper.isFile(currentFragment.mSecondImagePath);
      // A full spread is loaded only when both page files are on disk.
      return isFirstPageFileExist && isSecondPageFileExist && isAllowedToLoadNextPage;
    }
  }

  @Subscribe
  public void onPageDownloadFailed(final PageDownloadFailedEvent event) {

  }

  private void initDownloadProgressBarIfNeeded() {
    // Guards against creating a second bar on every resume.
    if (mDownloadProgressBar == null && mEdition != null) {
      initDownloadProgressBar();
    }
  }

  private void updateDownloadProgressBar() {
    if (mEdition != null) {
      FileHelper.getAmountOfFilesOnDiskOfEditionAsync(mEdition.mId, new AutomatikInvokerTaskListener<Integer>() {
        @Override
        public void onTaskFinished(final Integer filesOnDisk) {
          updateDownloadProgressBar(filesOnDisk.intValue());
        }
      });
    }
  }

  private void updateDownloadProgressBar(final int progress) {
    if (mDownloadProgressBar != null) {
      // A progress at or above the maximum hides the bar: with a maximum of 40, 40 files hide it
      // and 25 files show it animating to 25.
      if (progress >= mDownloadProgressBar.getMax()) {
        mDownloadProgressBar.hide();

      } else {
        mDownloadProgressBar.show();
        mDownloadProgressBar.animateProgress(progress);
      }
    }
  }

  @Subscribe
  public void onWidgetDownloaded(final WidgetDownloadedEvent event) {
    if (belongsEventToCurrentEdition(event)) {
      handleDownloadedWidget(event);
    }
  }

  private void handleDownloadedWidget(final WidgetDownloadedEvent event) {
    // Widgets count toward the same file total as pages, so each finished widget refreshes the
    // bar.
    updateDownloadProgressBar();
  }

  @Subscribe
  public void onWidgetDownloadFailed(final WidgetDownloadFailedEvent event) {
  }

  @Subscribe
  public void onEditionDownloadFinished(final EditionDownloadFinishedEvent event) {
    updateDownloadProgressBar();
  }

  // click on hotzone
  @Subscribe
  public void onHotzoneClicked(final HotzoneClickEvent event) {
    tryOpenWidget(event.getWidgetId());
  }

  private void tryOpenWidget(final long widgetId) {
    try {
      // The widget is loaded fresh from the database by id; a missing widget is only logged.
      final Widget widget = DatabaseHelper.getWidget(widgetId);
      openWidget(widget);

    } catch (WidgetNotFoundException e) {
      Log.e(LOG_TAG, " :: tryOpenWidget :: ", e);
    }
  }

  private void openWidget(final Widget widget) {
    // Any non-video widget stops video views playing on the page before it opens; a video widget
    // keeps them so handleVideoView can manage its own.
    tryRemoveAllVideoViewsIfNeeded(widget);

    // Widget types not listed here do nothing on click.
    switch (widget.getType()) {
      case TEXT:
        handleOpenArticleActivityIfAllowed(widget.mId, widget.mContent);
        break;

      case IMAGE:
        openImageGallery(widget);
        break;

      case IMAGE_CLIPPING:
        openImageClipping(widget);
        break;

      case VIDEO:
        tryOpenVideo(widget);
        break;

      case AUDIO:
        tryOpenAudio(widget);
        break;


      case CLASSIC:
      case MAPS:
      case GALLERY:
        openWidgetActivity(widget);
        break;

      case PAGE:
        tryHandlePageLink(widget);
        break;

      case URL_EXTERN:
      case URL_INTERN:
      case FACEBOOK:
      case TWITTER:
      case YOUTUBE:
        handleUrlWidget(widget);
        break;

      case EMAIL:
        openMailActivity(widget);
        break;

      case DEEP_LINK:
        tryHandleOpenDeepLink(widget);
        break;
    }
  }

  private void tryRemoveAllVideoViewsIfNeeded(final Widget widget) {
    try {
      removeAllVideoViewsIfNeeded(widget);

    } catch (Exception e) {
      Log.e(LOG_TAG, ":: tryRemoveAllVideoViewsIfNeeded ::", e);
    }

  }

  private void removeAllVideoViewsIfNeeded(final Widget widget) throws Exception {
    if (widget.getType() != WidgetType.VIDEO) {
      // Fails when no current PageFragment exists; the caller logs it and the widget still opens.
      final PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
      fragment.removeAllVideoViewsIfNeeded();
    }
  }

  private void openImageGallery(final Widget clickedImageWidget) {
    if (isAdded()) {
      ActivityLauncher.launchImageGalleryActivity(mContext, clickedImageWidget.mId);
      FlurryHelper.logOpenImageEvent("page", mEdition, clickedImageWidget.mId);
    }
  }

  private void openImageClipping(final Widget widget) {
    if (isAdded()) {
      ActivityLauncher.launchImageClippingActivity(mContext, widget.mId);
      FlurryHelper.logWidgetEvent(mEdition, widget);
    }
  }

  private void tryOpenVideo(final Widget widget) {
    try {
      openVideo(widget);

    } catch (Exception e) {
      Log.e(LOG_TAG, ":: tryOpenVideo ::", e);
    }
  }

  private void openVideo(final Widget widget) throws FragmentNotFoundException {
    mViewPagerAdapter.getCurrentFragment(PageFragment.class).handleVideoView(widget);
    FlurryHelper.logWidgetEvent(mEdition, widget);
  }

  private void tryOpenAudio(final Widget widget) {
    try {
      openAudio(widget);

    } catch (Exception e) {
      Log.e(LOG_TAG, ":: tryOpenAudio ::", e);
    }
  }

  private void openAudio(final Widget widget) throws WidgetNotFoundException, FragmentNotFoundException {
    mViewPagerAdapter.getCurrentFragment(PageFragment.class).handleAudioView(widget);
    FlurryHelper.logWidgetEvent(mEdition, widget);
  }

  private void openWidgetActivity(final Widget widget) {
    if (isAdded()) {
      ActivityLauncher.launchWidgetActivity(mContext, widget.mId);
      FlurryHelper.logWidgetEvent(mEdition, widget);
      // The widget activity is launched even offline; the toast only warns that its content needs
      // a network.
      showToastIfNoNetwork(R.string.toast_no_network_for_classic_widget);
    }
  }

  private void showToastIfNoNetwork(final int errorMessageId) {
    if (!NetworkHelper.isNetworkAvailable()) {
      toastLong(errorMessageId);
    }
  }

  private void tryHandlePageLink(final Widget widget) {
    try {
      handlePageLink(widget);

    } catch (NumberFormatException e) {
      // Long.valueOf also throws NumberFormatException for null content, so a missing page id ends
      // here too.
      Log.e(LOG_TAG, ":: tryHandlePageLink :: widget content is not a long: " + widget.mContent, e);
      Toaster.toastLong(R.string.toast_error_widget_is_corrupt);
    }
  }

  private void handlePageLink(final Widget widget) throws NumberFormatException {
    // Page link content is a numeric page id, not a page index.
    final long pageId = Long.valueOf(widget.mContent);
    trySelectPageById(pageId);
    FlurryHelper.logWidgetEvent(mEdition, widget);
  }

  private void trySelectPageById(final long pageId) {
    try {
      selectPageById(pageId);

    } catch (PageNotFoundException e) {
      // A page not in the database is treated as outside the preview, so preview editions jump to
      // the payment page; full editions stay where they are.
      jumpToPaymentPageIfPreview();
    }
  }

  private void jumpToPaymentPageIfPreview() {
    if (isPreview()) {
      jumpToPaymentPage();
    }
  }

  private void selectPageById(long pageId) throws PageNotFoundException {
    final Page page = DatabaseHelper.getPage(pageId);
    // The page's stored index goes through selectPageByIndex, which converts it to a pager
    // position for the current orientation.
    selectPageByIndex(page.mIndex);
  }

  private void handleUrlWidget(final Widget widget) {
    if (isAdded()) {
      // External-browser widgets pass their content as the URL; the others open an in-app web view
      // by widget id.
      if (widget.isExternalBrowserWidget()) {
        ActivityLauncher.launchExternalBrowser(mContext, widget.mContent);

      } else {
        ActivityLauncher.launchWebViewActivity(mContext, widget.mId);
      }

      FlurryHelper.logWidgetEvent(mEdition, widget);
    }
  }

  private void openMailActivity(final Widget widget) {
    if (isAdded()) {
      ActivityLauncher.launchMailActivity(mContext, widget.mContent);
      FlurryHelper.logWidgetEvent(mEdition, widget);
    }
  }

  private void tryHandleOpenDeepLink(final Widget widget) {
    try {
      // Deep link data comes from the widget's shared data; any failure in reading or following it
      // shows the reader error toast.
      final SharedWidgetData deepLinkData = widget.getSharedData();
      handleOpenDeepLink(deepLinkData);

    } catch (Exception e) {
      Log.e(LOG_TAG, ":: tryHandleOpenDeepLink ::", e);
      Toaster.toastLong(R.string.error_init_reader);
    }
  }

  private void handleOpenDeepLink(final SharedWidgetData deepLinkData) {
    try {
      // A cover already in the database opens directly; otherwise it is fetched from the server
      // first.
      final Cover cover = DatabaseHelper.getCover(deepLinkData.mEditionId);
      handleOpenCoverOnPage(cover, deepLinkData.mPageNumber);

    } catch (CoverNotFoundException e) {
      trySendCoverRequestIfNetwork(deepLinkData.mEditionId, createCoverRequestListenerForDeepLinking(deepLinkData.mPageNumber));
    }
  }

  private void handleOpenCoverOnPage(final Cover cover, final int pageNumber) {
    final StorageLimitHandler storageLimitHandler = new StorageLimitHandler(mContext);
    // The reader is launched from this listener once the storage handler finishes its handling of
    // the cover.
    storageLimitHandler.setOpenCoverListener(createOpenCoverListener(cover, pageNumber));
    storageLimitHandler.handleOpenCover(cover);
  }

  private AutomatikInvokerTaskListener<Void> createOpenCoverListener(final Cover cover, final int pageNumber) {
    return new AutomatikInvokerTaskListener<Void>() {
      @Override
      public void onTaskFinished(final Void aVoid) {
        openCoverOnPage(cover, pageNumber);
      }
    };
  }

  private void openCoverOnPage(final Cover cover, final int pageNumber) {
    // Page numbers in deep links are 1-based and the reader expects a 0-based index.
    ActivityLauncher.launchReaderActivityOnPageForResult(getActivity(), cover, pageNumber - 1, ReaderActivity.REQUEST_CODE_OPEN_READER);
  }

  private RequestListener<Reader> createCoverRequestListenerForDeepLinking(final int pageNumber) {
    return new RequestListener<Reader>() {
      @Override
      public void onResponse(final Reader reader, final int statusCode) {
        tryHandleCoverResponseForDeepLinking(reader, pageNumber);
        // The progress dialog shown in sendCoverRequest is dismissed on success and failure alike.
        dismissProgressDialog();
      }

      @Override
      public void onResponseFailed(final java.lang.Exception e) {
        Log.e(LOG_TAG, ":: onResponseFailed ::", e);
        Toaster.toastLong(R.string.error_init_reader);
        dismissProgressDialog();
      }
    };
  }

  private void tryHandleCoverResponseForDeepLinking(final Reader reader, final int pageNumber) {
    try {
      handleCoverResponseForDeepLinking(reader, pageNumber);

    } catch (Exception e) {
      Log.e(LOG_TAG, ":: tryHandleCoverResponseForDeepLinking ::", e);
      Toaster.toastLong(R.string.error_init_reader);
    }
  }

  private void handleCoverResponseForDeepLinking(final Reader reader, final int pageNumber) throws Exception {
    final Cover cover = GsonHelper.parseCoverFromReader(reader);
    // URLs are filled from the JSON links before the cover is stored and opened, so the stored
    // cover already carries them.
    cover.initUrlsFromJsonHalLinks();

    AsyncDatabaseHelper.createOrUpdateCover(cover);
    handleOpenCoverOnPage(cover, pageNumber);
  }

  private void trySendCoverRequestIfNetwork(final long editionId, final RequestListener<Reader> coverRequestListener) {
    if (NetworkHelper.isNetworkAvailable()) {
      trySendCoverRequest(editionId, coverRequestListener);

    } else {
      // Without a network no request is sent, so no progress dialog is shown either.
      Toaster.toastLong(R.string.toast_no_internet_connection);
    }
  }

  private void trySendCoverRequest(final long editionId, final RequestListener<Reader> coverRequestListener) {
    try {
      sendCoverRequest(editionId, coverRequestListener);

    } catch (ApiNotInitializedException e) {
      Log.e(LOG_TAG, ":: trySendCoverRequest ::", e);
      Toaster.toastLong(R.string.error_init_reader);
    }
  }

  private void sendCoverRequest(final long editionId, final RequestListener<Reader> coverRequestListener) throws ApiNotInitializedException {
    // The dialog is shown before sending so it is already visible when a listener callback
    // dismisses it.
    showProgressDialog();
    ServerHelper.sendCoverRequest(editionId, coverRequestListener);
  }

  @Subscribe
  public void onToolbarImageItemClick(final ToolbarImageItemClickEvent event) {
    selectPageByIndex(event.mPageIndex);
  }

  @Subscribe
  public void onToolbarBookmarkItemClick(final ToolbarBookmarkItemClickEvent event) {
    selectPageByIndex(event.mPageIndex);
  }

  @Subscribe
  public void onHotzoneClickMissed(final HotzoneClickMissedEvent event) {
    // Hotzones are highlighted only when the user preference enables it; otherwise a missed tap
    // does nothing here.
    if (PreferencesHelper.isHotzonesHighlightedEnabled()) {
      tryShowHotzonesAndAnimateControls();
      FlurryHelper.logReaderEvent("reader_hotzone_highlight", mEdition);
    }

  }

  private void tryShowHotzonesAndAnimateControls() {
    try {
      showHotzonesAndAnimateControls();

    } catch (FragmentNotFoundException e) {
      Log.e(LOG_TAG, ":: tryShowHotzonesAndAnimateControls ::", e);
    }
  }

  public void showHotzonesAndAnimateControls() throws FragmentNotFoundException {
    final PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
    fragment.animateHotzones();
    fragment.animateWidgetsControls();
  }

  @Subscribe
  public void onToolbarSearchResultClicked(final ToolbarSearchResultClickedEvent event) {
    handleSearchResultDisplay(event.mSearchResult);
  }

  @Subscribe
  public void onToolbarPageClicked(final ToolbarPageClickedEvent event) {
    selectPageByIndex(event.mPageIndex);
  }

  @Subscribe
  public void onPurchaseSuccess(final PurchaseSuccessEvent event) {
    // After a purchase the reader returns to the first page.
    selectPageByIndex(0);
  }


  // -------------------------------------------------------------------------------------------
  // Public Methods

  /**
   * Start download of current page.
   */
  public void startCurrentPageDownload() {
    tryDownloadCurrentPage();
    tryShowPageProgressContainer();
  }

  private void tryDownloadCurrentPage() {
    try {
      handlePageDownload();

    } catch (Exception e) {
      Log.e(LOG_TAG, ":: onClickDownloadPage ::", e);
    }
  }

  private void handlePageDownload() throws Exception {
    // Throws when the edition has no current page or mEdition is null; the caller logs any
    // exception.
    final Page currentPage = mEdition.getCurrentPage();
    mDownloadManager.downloadSeparatePageAsync(currentPage);

    // Orientation is checked live here, unlike the rest of the fragment; in landscape a page after
    // the first also needs its spread partner at index + 1.
    if (Utils.isDeviceInLandscape() && currentPage.mIndex > 0) {
      final Page secondPage = mEdition.getPage(currentPage.mIndex + 1);
      mDownloadManager.downloadSeparatePageAsync(secondPage);
    }
  }

  private void tryShowPageProgressContainer() {
    try {
      showPageProgressContainer();

    } catch (FragmentNotFoundException e) {
      Log.e(LOG_TAG, ":: tryShowPageProgressContainer ::", e);
    }
  }

  private void showPageProgressContainer() throws FragmentNotFoundException {
    final PageFragment currentFragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
    currentFragment.handleShowProgressContainer();
  }

  public void tryTogglePageBookmarkedAsync() {
    try {
      togglePageBookmarkedAsync(mEdition.getCurrentPage());

    } catch (Exception e) {
      Log.e(LOG_TAG, ":: tryTogglePageBookmarkedAsync ::", e);
    }
  }

  private void togglePageBookmarkedAsync(final Page page) {
    // The button flips at once for direct feedback; the database check below decides the real
    // action, and its callbacks set the stored state again.
    mBookmarkButton.setSelected(!mBookmarkButton.isSelected());

    AsyncDatabaseHelper.isPageBookmarked(page, new AutomatikInvokerTaskListener<Boolean>() {
      @Override
      public void onTaskFinished(final Boolean isBookmarked) {
        if (isBookmarked) {
          unsetPageBookmarkedAsync(page);

        } else {
          setPageBookmarkedAsync(page);
        }
      }
    });
  }

  private void unsetPageBookmarkedAsync(final Page page) {
    AsyncDatabaseHelper.deleteBookmark(page, new AutomatikInvokerTaskListener<Void>() {
      @Override
      public void onTaskFinished(final Void voidParam) {
        EventBusProvider.getInstance().post(new BookmarkDeletedEvent());
        // The button is set again from the database, correcting the immediate flip if it was
        // wrong.
        tryHandleBookmarkSelectionAsync();
        showShortToast(R.string.toast_bookmark_deleted);
      }
    });
  }

  private void setPageBookmarkedAsync(final Page page) {
    AsyncDatabaseHelper.createBookmark(page, new AutomatikInvokerTaskListener<Bookmark>() {
      @Override
      public void onTaskFinished(final Bookmark bookmark) {
        EventBusProvider.getInstance().post(new BookmarkAddedEvent());
        // The bookmark thumbnail is created in the background from the stored bookmark.
        FileHelper.tryCreatePageBookmarkThumbnailAsync(bookmark);
        tryHandleBookmarkSelectionAsync();
        showShortToast(R.string.toast_bookmarks_added);
      }
    });

    // Logged when the create starts, without waiting for it to finish.
    FlurryHelper.logReaderEvent("reader_set_bookmarks", mEdition);
  }

  public boolean isViewPagerInitialized() {
    // False until an edition was given to the adapter and it has at least one page position.
    return mViewPagerAdapter != null && mViewPagerAdapter.getCount() > 0;
  }

  public void jumpToPaymentPage() {
    // ViewPager limits the position to count − 1, so this lands on the last item, which holds the
    // payment page.
    mViewPager.setCurrentItem(mViewPagerAdapter.getCount());
  }


}
