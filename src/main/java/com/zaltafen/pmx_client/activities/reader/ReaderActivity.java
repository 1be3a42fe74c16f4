/*
 * Shows one edition in a full-screen reader with a toolbar in a sliding menu on the right.
 * onCreate parses the cover from the intent extras and finishes when none can be read. It then
 * sets up the menu and loads the edition from the database in the background, handing it to the
 * reader and toolbar fragments. Toolbar taps are posted to the event bus, and subscriber methods
 * react to purchase, voucher, bookmark and link events while the activity is between onResume and
 * onPause. The edition download restarts on every resume and after each successful purchase,
 * voucher or user request, and finish closes the timed analytics events.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseSlidingFragmentActivity;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.fragments.PageFragment;
import com.zaltafen.pmx_client.fragments.ReaderFragment;
import com.zaltafen.pmx_client.fragments.ReaderToolbarFragment;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.StorageLimitHandler;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.inappbilling.GoogleInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.PurchaseFailedEvent;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkAddedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkDeletedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FacebookShareEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarBookmarksEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarImageGalleryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarPagesEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSearchEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSharingEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ScrollToPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SpecialInterestEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.VoucherCodeSuccessEvent;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

public class ReaderActivity extends BaseSlidingFragmentActivity implements
		SlidingMenu.OnOpenedListener, SlidingMenu.OnClosedListener {

	private static final String LOG_TAG = ReaderActivity.class.getSimpleName();

	/**
	 * Extra holding the cover as a JSON string, read by initCover through GsonHelper.
	 */
	public static final String INTENT_KEY_COVER = "cover";
	public static final String INTENT_KEY_PAGE_INDEX = "page_index";
	/**
	 * Extra read by isOpenedFromReader; only the value REQUEST_CODE_OPEN_READER changes how back
	 * is handled, and a missing extra counts as 0.
	 */
	public static final String INTENT_KEY_REQUEST_CODE = "request_code";
	public static final String INTENT_KEY_SEARCH_RESULT = "search_result";
	/**
	 * Also compared in finishIfNeededByResult against the request code of a finished child
	 * activity.
	 */
	public static final int REQUEST_CODE_OPEN_READER = 2001;
	/**
	 * Set by the home button; a ReaderActivity that started this one with REQUEST_CODE_OPEN_READER
	 * finishes itself on receiving it, so home closes the whole chain of readers.
	 */
	private static final int RESULT_FINISH_VIA_HOME = 100;

	/**
	 * In dp; getBehindOffset converts it to pixels with the display density.
	 */
	public static final int SLIDING_MENU_WIDTH = 272;

	private ReaderFragment mReaderFragment;
	private ReaderToolbarFragment mToolbarFragment;
	private Cover mCover;
	private SlidingMenu mSlidingMenu;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		UiUtils.applyReaderScreenOrientation(this);

		/* Activity styling */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature above must come before this call, since Android rejects window
		// features requested after content is set.
		setContentView(R.layout.magazin_reader_activity);
		setBehindContentView(R.layout.reader_fragment);

		// finish() inside initIntentExtras does not stop onCreate, so the later steps still run
		// with mCover possibly null; handleInitReaderFragment guards that case with a toast.
		initIntentExtras();
		initSlidingMenu();
		handleInitReaderFragment();

		handleOpenHelp();
	}

	private void initIntentExtras() {

		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			finish();
		} else {
			// mCover stays null only if parsing itself fails; an exception thrown after parsing is
			// logged but leaves the cover set.
			tryInitCover(bundle);
			finishIfCoverNull();
		}
	}

	private void tryInitCover(final Bundle bundle) {

		try {
			initCover(bundle);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: initCover ::", e);
		}
	}

	/**
	 * Steps run in order, so an exception while parsing or updating the database skips the
	 * open-reader analytics event.
	 */
	private void initCover(final Bundle bundle) throws Exception {

		String coverAsString = bundle.getString(INTENT_KEY_COVER);
		mCover = GsonHelper.parseCoverFromJson(coverAsString);
		AsyncDatabaseHelper.updateCoverLastOpened(mCover);
		logFlurryEventOpenReader();
	}

	private void finishIfCoverNull() {

		if (mCover == null) {
			finish();
		}
	}

	private void logFlurryEventOpenReader() {

		Map<String, String> params = FlurryHelper.getReaderParams(mCover);
		// "true" when FileHelper reports nothing at the edition's local path. The timed event
		// started here is ended in finish().
		params.put("uniqueReader", String.valueOf(!FileHelper.isExisting(FileHelper
				.getPathToEdition(mCover.mEditionId))));
		params.put("localTime", FlurryHelper.getLocalTimeString());
		FlurryHelper.logTimedEvent("edition_open_reader", params);
	}

	private void initSlidingMenu() {

		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setBehindOffset(getBehindOffset());
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setMode(SlidingMenu.RIGHT);
		// With TOUCHMODE_NONE, swipes on the content do not open the menu, so it moves only
		// through toggle calls such as onClickOpenMenuSlider.
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		mSlidingMenu.setMenu(R.layout.reader_toolbar_fragment);
		mSlidingMenu.setOnOpenedListener(this);
		mSlidingMenu.setOnClosedListener(this);
	}

	/**
	 * Returns the pixels of content left visible when the menu is open. For example, at density
	 * 2.0 and a width of 1080 px the menu is 544 px and the offset is 536. At a width of 480 px
	 * the result would be -64, so it falls back to 50 dp, which is 100 px.
	 */
	private int getBehindOffset() {

		float scaleFactor = PMXApplication.getDisplayMetrics().density;
		float slidingMenuWidthPx = SLIDING_MENU_WIDTH * scaleFactor;
		int behindOffset = (int) (PMXApplication.getDisplayMetrics().widthPixels - slidingMenuWidthPx);
		if (behindOffset < 0) {
			behindOffset = (int) (50 * scaleFactor);
		}
		return behindOffset;
	}

	private void handleInitReaderFragment() {

		if (mCover == null) {
			Toaster.toastLong(R.string.error_init_reader);
		} else {
			tryInitReaderFragment();
		}
	}

	/**
	 * The exception is only logged as a warning; the fragments then never receive an edition, and
	 * the progress container stays visible.
	 */
	private void tryInitReaderFragment() {

		try {
			initReaderFragments();
		} catch (EditionNotFoundException e) {
			Log.w(LOG_TAG, ":: tryInitReaderFragment ::" + e.getMessage());
		}
	}

	/**
	 * Both fragments are looked up by id in the layouts inflated in onCreate. This happens before
	 * the async query so its callback can use the fields.
	 */
	private void initReaderFragments() throws EditionNotFoundException {

		mReaderFragment = (ReaderFragment) getSupportFragmentManager().findFragmentById(
				R.id.reader_fragment);
		mToolbarFragment = (ReaderToolbarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.reader_toolbar_fragment);
		setEditionToFragmentsAsync();
	}

	private void setEditionToFragmentsAsync() {

		// The callback gives the loaded edition to both fragments. The progress container is
		// hidden only if the reader's view pager reports it is initialized; otherwise it stays
		// shown.
		AsyncDatabaseHelper.getEdition(mCover.mEditionId, new AutomatikInvokerTaskListener<Edition>() {

			@Override
			public void onTaskFinished(final Edition edition) {

				mReaderFragment.setEditionAndRefreshViewPager(edition);
				mToolbarFragment.initRestWithEdition(edition);
				handleHideProgressContainer();
			}
		});
	}

	private void handleHideProgressContainer() {

		if (mReaderFragment.isViewPagerInitialized()) {
			hideReaderProgressBar();
		}
	}

	private void handleOpenHelp() {

		// Help opens only once per install state: the preference is set right after launching, and
		// only when the branding flag "help_enabled" is true.
		if (!PreferencesHelper.isReaderOpenedInitial() && Branding.getBoolean("help_enabled")) {
			startActivity(new Intent(this, HelpReaderActivity.class));
			PreferencesHelper.setReaderOpenedInitial();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Registration here pairs with the unregister in onPause, so the @Subscribe methods below
		// receive events only while the activity is in the foreground.
		tryRegisterEventBus();
		startEditionDownload();
	}

	private void startEditionDownload() {

		DownloadManager downloadManager = DownloadManager.getInstance();
		// Persisting is switched on for the download here and switched off again in
		// handlePauseForDownloadManager.
		downloadManager.setPersistingEnabled(true);
		downloadManager.startEditionDownloadAsyncIfNetwork(mCover);
	}

	public void hideReaderProgressBar() {

		findViewById(R.id.reader_fragment_progress_container).setVisibility(View.GONE);
	}

	/**
	 * Loads a scaled bitmap for the given page fragment.
	 */
	public void loadBitmap(final PageFragment fragment) {

		// mReaderFragment stays null when the cover could not be read, so page fragments asking
		// for bitmaps are then ignored.
		if (mReaderFragment != null) {
			mReaderFragment.loadBitmapWithListener(fragment, 2, true);
		}
	}

	public void onClickOpenMenuSlider(final View view) {

		// The argument true makes the menu animate as it opens or closes.
		mSlidingMenu.toggle(true);
		FlurryHelper.logReaderEvent("reader_show_navigation", mCover);
	}

	public void onClickDownloadPage(final View view) {

		mReaderFragment.startCurrentPageDownload();
	}

	public void onClickPageBookmarked(final View view) {

		mReaderFragment.tryTogglePageBookmarkedAsync();
	}

	public void onClickToolbarSearch(final View view) {

		// A tap on an already selected toolbar tab posts nothing, so reselecting a tab does not
		// resend its event. Each toolbar event carries the tapped view and the edition id.
		if (!view.isSelected()) {
			EventBusProvider.getInstance().post(
					new OnClickToolbarSearchEvent(view, mCover.mEditionId));
			FlurryHelper.logEvent("show_search", "reader");
		}
	}

	public void onClickToolbarBookmarks(final View view) {

		if (!view.isSelected()) {
			EventBusProvider.getInstance().post(
					new OnClickToolbarBookmarksEvent(view, mCover.mEditionId));
		}
	}

	public void onClickToolbarGallery(final View view) {

		if (!view.isSelected()) {
			EventBusProvider.getInstance().post(
					new OnClickToolbarImageGalleryEvent(view, mCover.mEditionId));
		}
	}

	public void onClickToolbarPages(final View view) {

		if (!view.isSelected()) {
			EventBusProvider.getInstance().post(new OnClickToolbarPagesEvent(view, mCover.mEditionId));
		}
	}

	public void onClickToolbarSharing(final View view) {

		if (!view.isSelected()) {
			EventBusProvider.getInstance().post(
					new OnClickToolbarSharingEvent(view, mCover.mEditionId));
		}
	}

	public void onClickToolbarHelp(final View view) {

		startActivity(new Intent(this, HelpReaderActivity.class));
		FlurryHelper.logEvent("show_help", "reader");
	}

	public void onClickToolbarHome(final View view) {

		// The custom result lets a calling reader finish as well; see finishIfNeededByResult.
		setResult(RESULT_FINISH_VIA_HOME);
		finish();
	}

	public void onClickShareFacebook(final View view) {

		EventBusProvider.getInstance().post(new FacebookShareEvent());
	}

	public void onClickShareMail(final View view) {

		ActivityLauncher.launchMailForEditionSharing(this, mCover.mTitle);
		FlurryHelper.logEvent("share_email", "reader");
	}

	public void onClickShareAll(final View view) {

		ActivityLauncher.launchEditionSharing(this, mCover.mTitle);
		FlurryHelper.logEvent("share_all", "reader");
	}

	public void onClickPurchaseEdition(final View view) {

		InAppBillingHelper.getInstance().purchaseCoverIfNetwork(mCover, this);
		FlurryHelper.logReaderEvent("tap_purchase", mCover);
	}

	@Subscribe
	public void onPurchaseSuccess(final PurchaseSuccessEvent event) {

		Toaster.toastLong(R.string.toast_purchase_success);
		// Only a COVER purchase marks this cover as purchased in the database. Any other type just
		// restarts the download, and the analytics step logs it as a subscription.
		if (event.mType == PurchaseType.COVER) {
			DatabaseHelper.setCoverPurchased(mCover);
		}
		startEditionDownload();
		handleLogFlurryPurchaseSuccess(event);
	}

	private void handleLogFlurryPurchaseSuccess(final PurchaseSuccessEvent event) {

		Map<String, String> params = new HashMap<>();
		// The purchase receipt JSON is attached to whichever completion event the type selects.
		params.put("inAppBillingReceipt", event.mReceiptJson);
		if (event.mType == PurchaseType.COVER) {
			FlurryHelper.logEvent("transaction_purchase_complete", params);
		} else {
			FlurryHelper.logEvent("transaction_subscription_complete", params);
		}
	}

	@Subscribe
	public void onPurchaseFailed(final PurchaseFailedEvent event) {

		Toaster.toastLong(R.string.toast_product_invalid);
	}

	@Subscribe
	public void onVoucherCodeSuccess(final VoucherCodeSuccessEvent event) {

		UiUtils.dismissKeyboard(this);
		startEditionDownload();
		FlurryHelper.logEvent("transaction_voucher_code_complete", "reader");
	}

	@Subscribe
	public void onUserRequestSuccess(final UserRequestSuccessEvent event) {

		UiUtils.dismissKeyboard(this);
		startEditionDownload();
	}

	public void onClickBackToKiosk(final View view) {

		finish();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		// The purchase result is handed to billing before a possible finish, so it is processed
		// even when this reader closes.
		tryHandleGooglePurchaseIntentIfNeeded(requestCode, resultCode, intent);
		finishIfNeededByResult(requestCode, resultCode);
	}

	private void tryHandleGooglePurchaseIntentIfNeeded(final int requestCode, final int resultCode,
			final Intent intent) {

		try {
			handlePurchaseIntentIfNeeded(requestCode, resultCode, intent);
		} catch (ApiNotInitializedException e) {
			Toaster.toastLong(e.getMessage());
		}
	}

	private void handlePurchaseIntentIfNeeded(final int requestCode, final int resultCode,
			final Intent intent) throws ApiNotInitializedException {

		InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
		// Only the Google billing helper processes activity results; any other helper
		// implementation leaves the intent untouched.
		if (inAppBillingHelper instanceof GoogleInAppBillingHelper) {
			((GoogleInAppBillingHelper) inAppBillingHelper).handlePurchaseIntentIfNeeded(requestCode,
					resultCode, intent);
		}
	}

	private void finishIfNeededByResult(final int requestCode, final int resultCode) {

		/* Finish too when a reader opened from here was left via home */
		if (requestCode == REQUEST_CODE_OPEN_READER && resultCode == RESULT_FINISH_VIA_HOME) {
			finish();
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
		tryUnregisterEventBus();
		handlePauseForDownloadManager();
	}

	private void handlePauseForDownloadManager() {

		/* Pausing in background */
		DownloadManager downloadManager = DownloadManager.getInstance();
		// Mirrors startEditionDownload: a running updater is stopped and persisting is disabled
		// until the next onResume.
		downloadManager.cancelEditionUpdaterIfRunning();
		downloadManager.setPersistingEnabled(false);
	}

	@Override
	public void finish() {

		// Runs on every finish path, including the early ones from onCreate, and closes both timed
		// events started while reading.
		super.finish();
		FlurryHelper.endTimedEvent("reader_show_page");
		FlurryHelper.endTimedEvent("edition_open_reader");
		FlurryHelper.logReaderEvent("edition_close_reader", mCover);
	}

	/**
	 * Because super is skipped, the framework keeps no view or fragment state, so a recreated
	 * activity rebuilds everything from its intent extras.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {

		/* Deliberately saves nothing and does not call super. */
	}

	@Override
	public void onOpened() {

		// The ScrollToPageEvent is posted each time the menu finishes opening, and the grip arrow
		// is then flipped to point right.
		EventBusProvider.getInstance().post(new ScrollToPageEvent());
		setSliderGripArrowToRight();
	}

	private void setSliderGripArrowToRight() {

		((IconView) findViewById(R.id.slider_grip_button)).setText(R.string.icon_arrow_right);
	}

	@Override
	public void onClosed() {

		setSliderGripArrowToLeft();
		// The toolbar fragment may be unset if initialization stopped early, hence the null check
		// before leaving delete mode.
		if (mToolbarFragment != null) {
			mToolbarFragment.disableDeleteModeIfNeeded();
		}
	}

	private void setSliderGripArrowToLeft() {

		((IconView) findViewById(R.id.slider_grip_button)).setText(R.string.icon_arrow_left);
	}

	@Subscribe
	public void onClickSpecialInterest(final SpecialInterestEvent event) {

		// The event's flag chooses whether the uri opens in an external browser or in the in-app
		// browser.
		if (event.mIsExternalLink) {
			Utils.openExternalBrowser(this, event.mUri);
		} else {
			Utils.openInternalBrowser(this, event.mUri);
		}
	}

	public void onClickJumpToPaymentButton(final View view) {

		mReaderFragment.jumpToPaymentPage();
		FlurryHelper.logReaderEvent("reader_show_paymentpage", mCover, "jumpToPaymentButton");
	}

	public void onClickToolbarPayment(final View view) {

		mReaderFragment.jumpToPaymentPage();
		// The toolbar sits inside the sliding menu, so the toggle after jumping to the payment
		// page closes the menu that was open for the tap.
		mSlidingMenu.toggle(true);
		FlurryHelper.logReaderEvent("reader_show_paymentpage", mCover, "toolbarIcon");
	}

	/*
	 * Events for fetching bookmarks / bookmarked page.
	 */
	@Subscribe
	public void onBookmarkDeleted(final BookmarkDeletedEvent event) {

		// A deletion refreshes both the reader's bookmark selection for the page and the toolbar
		// list; an addition refreshes only the toolbar.
		mReaderFragment.tryHandleBookmarkSelectionAsync();
		mToolbarFragment.refreshBookmarksIfPossible();
	}

	@Subscribe
	public void onBookmarkAdded(final BookmarkAddedEvent event) {

		mToolbarFragment.refreshBookmarksIfPossible();
	}

	public void onClickSearchIcon(final View view) {

		mToolbarFragment.handleSearchPhrase();
	}

	@Override
	public void onBackPressed() {

		// Only readers opened by another reader, per INTENT_KEY_REQUEST_CODE, route back through
		// the storage limit handler; others use the default back handling.
		if (isOpenedFromReader()) {
			handleCloseEdition();
		} else {
			super.onBackPressed();
		}
	}

	private void handleCloseEdition() {

		StorageLimitHandler storageLimitHandler = new StorageLimitHandler(this);
		// The default back action runs only inside this callback, so the activity stays open until
		// the handler invokes it. ReaderActivity.super reaches the base implementation and avoids
		// re-entering this override.
		storageLimitHandler.setOpenCoverListener(new AutomatikInvokerTaskListener<Void>() {

			@Override
			public void onTaskFinished(final Void object) {

				ReaderActivity.super.onBackPressed();
			}
		});
		storageLimitHandler.handleCloseEdition();
	}

	private boolean isOpenedFromReader() {

		return getIntent().getIntExtra(INTENT_KEY_REQUEST_CODE, 0) == REQUEST_CODE_OPEN_READER;
	}
}
