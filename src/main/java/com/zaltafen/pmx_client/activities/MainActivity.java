/*
 * Runs the kiosk screen: a sliding-menu activity whose middle pane shows cover grids, bookmarks or
 * search results, chosen by a FilterMode and a selected category id. onCreate restores the stored
 * category and saved state, builds the side menus and the middle fragment, and wires the search
 * field, icons and title bar. Each onResume requests a profile update from the server, and a
 * changed profile rebuilds the kiosk through setUpKiosk. Menu clicks and event-bus events from the
 * fragments change mFilterMode, mSelectedCategoryId and mSearchPhrase, then refresh the middle
 * fragment, the filter title and the toolbar icons. Most helpers read these shared fields, so
 * callers set the mode and id before calling the show helpers.
 */
package com.zaltafen.pmx_client.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseSlidingFragmentActivity;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.fragments.BookmarksFragment;
import com.zaltafen.pmx_client.fragments.CoversFragment;
import com.zaltafen.pmx_client.fragments.FilterOverlayFragment;
import com.zaltafen.pmx_client.fragments.LeftMenuFragment;
import com.zaltafen.pmx_client.fragments.RightMenuFragment;
import com.zaltafen.pmx_client.fragments.SearchResultsFragment;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.promotion.PromotionsContainer;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.models.user.DeviceInformation;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.updaters.ProfileUpdater;
import com.zaltafen.pmx_client.updaters.PromotionElementsUpdater;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GcmHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.GoogleInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.CategoryClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ChangeCategoryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CloseFilterOverlayEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CoverGridScrolledAtTopEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CoverGridScrolledToBottomEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CoverInfoEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DeactivateFilterIconEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DisableDeleteModeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DoFilteredSearchEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterClosedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterCoversEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OpenCategoryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ResetFilterEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SearchFinishedEvent;
import com.zaltafen.pmx_client.views.IconButton;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;
import com.squareup.otto.Subscribe;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements SlidingMenu.OnOpenedListener so that onOpened runs each time either side menu
 * finishes opening.
 */
public class MainActivity extends BaseSlidingFragmentActivity implements SlidingMenu.OnOpenedListener {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * These keys address the InstanceStateHelper singleton, not the Bundle given to
     * onSaveInstanceState, and are read back in initSavedInstanceState and
     * shouldShowExternalLoginWebView.
     */
    private static final String STATE_KEY_FILTER_MODE = "state_key_filter_mode";
    private static final String STATE_KEY_SEARCH_PHRASE = "state_key_search_phrase";
    private static final String STATE_KEY_DID_OPEN_EXTERNAL_LOGIN_WEB_VIEW = "state_key_did_open_external_login_web_view";

    /**
     * handleSelectedCategory reacts only to results that carry this request code and RESULT_OK.
     */
    public static final int CATEGORY_REQUEST_CODE = 789;
    /**
     * Passed when the stack widget opens the reader, so the reader's result comes back through
     * onActivityResult.
     */
    public static final int REQUEST_CODE_OPEN_READER = 1001;

    /**
     * Extra read by handlePushNotificationIntent, both on creation and in onNewIntent.
     */
    public static final String INTENT_KEY_PUSH_MESSAGE = "intent_key_push_message";

    private SlidingMenu mSlidingMenu;
    /**
     * The fragment last placed in middle_menu_fragment by replaceMiddleFragment. The isXVisible
     * checks test its type. A filter overlay added on top through addFragment does not change it.
     */
    private Fragment mMiddleFragment;
    private LeftMenuFragment mLeftMenuFragment;
    private RightMenuFragment mRightMenuFragment;
    private RelativeLayout mSearchInputContainer;
    private IconView mSearchInputIcon;
    private IconView mFilterIcon;
    private IconView mSearchCloseIcon;
    private EditText mSearchInput;
    /**
     * Set from the search input or from saved state; handleSearchPhrase accepts it only when it
     * has more than two characters.
     */
    private String mSearchPhrase;

    private View mFilterTitleContainer;

    /**
     * Decides which middle fragment initMiddleMenuFragment builds and which title
     * initFilterTitleText shows.
     */
    private FilterMode mFilterMode;
    /**
     * 0 selects all editions (initFilterMode maps it to ALL), and the FILTERED branch passes -1 to
     * the covers fragment instead of this value.
     */
    private long mSelectedCategoryId;

    /**
     * Height of activity_main_container, captured once after the first layout; it stays 0 until
     * then and is the base for the header animations.
     */
    private int mMainContainerHeight;
    /**
     * True while the kiosk header is scrolled out; it keeps the in and out animations from
     * starting twice in a row.
     */
    private boolean mIsKioskHeaderOut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The behind view must be set before getSlidingMenu is configured in initSlidingMenu.
        setBehindContentView(R.layout.empty_middle_menu_fragment);

        // Server URLs are restored first because the profile and logout requests made later depend
        // on them.
        tryInitServerApiUrlsIfNeeded();

        // The order matters. initFilterMode provides the default for the saved mode. The left menu
        // fragment must exist before initMiddleMenuFragment, because showing search results hides
        // its delete button. The filter icons must be found before initFilterTitleContainer,
        // because setFilterTitle switches their visibility.
        initFilterMode();
        initSavedInstanceState();
        initSlidingMenu();
        initLeftMenuFragment();
        initRightMenuFragment();
        initMiddleMenuFragment();
        initSearchInput();
        initFilterIcons();
        initFilterTitleContainer();
        initMainContainerHeight();

        // Runs after the middle fragment exists, so the reader opens over an already built kiosk.
        handleOpenReaderFromStackWidgetIfNeeded();

        applyBrandingSettings();
        handlePushNotificationIntent(getIntent());
    }

    /**
     * A missing API configuration is only logged, so onCreate continues and the retry dialog in
     * onResume can still recover.
     */
    private void tryInitServerApiUrlsIfNeeded() {
        try {
            initServerApiUrlsIfNeeded();
        } catch (ApiNotInitializedException e) {
            DebugLogger.e(e.getMessage());
        }
    }

    private void initServerApiUrlsIfNeeded() throws ApiNotInitializedException {
        // Skipped when ServerUrlHolder already holds URLs, for example when the activity is
        // recreated in the same process.
        if (!ServerUrlHolder.isApiUrlsSet()) {
            ServerUrlHolder.setApiUrls(PreferencesHelper.getApiUrls());
        }
    }

    /**
     * Example: a stored id of 0 gives ALL, a stored id of 7 gives CATEGORIES.
     * initSavedInstanceState may then override the mode.
     */
    private void initFilterMode() {
        mSelectedCategoryId = PreferencesHelper.getSelectedCategoryId();
        mFilterMode = (mSelectedCategoryId == 0) ? FilterMode.ALL : FilterMode.CATEGORIES;
    }

    private void initSavedInstanceState() {
        InstanceStateHelper instanceStateHelper = InstanceStateHelper.getInstance();

        // The mode from initFilterMode is the fallback name. FilterMode.valueOf throws
        // IllegalArgumentException for a name that matches no constant.
        String filterModeName = instanceStateHelper.getString(STATE_KEY_FILTER_MODE, mFilterMode.name());
        mFilterMode = FilterMode.valueOf(filterModeName);

        mSearchPhrase = instanceStateHelper.getString(STATE_KEY_SEARCH_PHRASE);
    }

    private void initSlidingMenu() {
        mSlidingMenu = getSlidingMenu();
        // The mode is set before the two menu layouts are attached; both layouts are attached even
        // when only the right menu is enabled.
        setMenuModeByBranding();

        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.setMenu(R.layout.left_menu_layout);
        mSlidingMenu.setSecondaryMenu(R.layout.right_menu_layout);
        // 0.35 fades the content partly while a menu opens; the shadow is 15 pixels wide on each
        // side.
        mSlidingMenu.setFadeDegree(0.35f);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mSlidingMenu.setSecondaryShadowDrawable(R.drawable.shadowright);
        mSlidingMenu.setShadowWidth(15);
        mSlidingMenu.setShadowDrawable(R.drawable.shadow);
        mSlidingMenu.setOnOpenedListener(this);
    }

    private void setMenuModeByBranding() {
        // With filter_menu_enabled the left filter menu and the right user menu both slide;
        // without it only the right one does, and applyBrandingSettings hides the matching toolbar
        // icon.
        if (Branding.getBoolean("filter_menu_enabled")) {
            mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
        } else {
            mSlidingMenu.setMode(SlidingMenu.RIGHT);
        }
    }

    private void initMiddleMenuFragment() {
        // ALL shows category 0, FILTERED passes -1, DOWNLOADED and PURCHASED need no category, and
        // BOOKMARKS and SEARCH_RESULTS swap in their own fragments.
        switch (mFilterMode) {
            case ALL: handleShowCoversOfCategory(0); break;
            case DOWNLOADED:
            case PURCHASED: handleShowCoversWithoutCategory(); break;
            case CATEGORIES: handleShowCoversOfCategory(mSelectedCategoryId); break;
            case FILTERED: handleShowCoversOfCategory(-1); break;
            case BOOKMARKS: showBookmarksFragment(); break;
            case SEARCH_RESULTS: showSearchResultsFragment(); break;
        }
    }

    private void handleShowCoversOfCategory(long categoryId) {
        // A visible covers fragment is reused and only switches category; otherwise a new one
        // replaces the current middle fragment.
        if (isCoversFragmentVisible()) {
            showCoversOfCategory(categoryId);
        } else {
            showCoversFragment(categoryId);
        }
    }

    private void showCoversOfCategory(long categoryId) {
        // Repeats the type check because onCategoryChanged calls this directly, and it does
        // nothing when another fragment is shown.
        if (isCoversFragmentVisible()) {
            ((CoversFragment) mMiddleFragment).showCoversOfCategory(categoryId);
        }
    }

    private void showCoversFragment(long categoryId) {
        // The current mode name goes into the fragment arguments, so mFilterMode must be updated
        // before this is called.
        CoversFragment coversFragment = CoversFragment.instantiateWithArgs(this, mFilterMode.name(), categoryId);
        replaceMiddleFragment(coversFragment);
    }

    private void replaceMiddleFragment(Fragment newFragment) {
        // Replaces without a back stack entry, so Back never returns to the previous middle
        // fragment. The field is set immediately, although the transaction itself runs later.
        replaceFragment(R.id.middle_menu_fragment, newFragment);
        mMiddleFragment = newFragment;
    }

    private void showBookmarksFragment() {
        // Does nothing if bookmarks are already shown, so repeated clicks do not rebuild the list.
        if (!(mMiddleFragment instanceof BookmarksFragment)) {
            BookmarksFragment bookmarksFragment = BookmarksFragment.instantiateDefault(this);
            replaceMiddleFragment(bookmarksFragment);
        }
    }

    private void replaceFragment(int containerResId, Fragment newFragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(containerResId, newFragment)
                .commit();
    }

    /**
     * The overlay is added over the middle fragment instead of replacing it, so the fragment below
     * keeps its state.
     */
    private void addFragmentToMiddleMenuFragment(Fragment newFragment) {
        addFragment(R.id.middle_menu_fragment, newFragment);
    }

    private void addFragment(int containerResId, Fragment newFragment) {
        getSupportFragmentManager().beginTransaction()
                .add(containerResId, newFragment)
                .addToBackStack(newFragment.getClass().getName())
                .commit();
    }

    private void showSearchResultsFragment() {
        // When search results are already shown, handleShowSearchResultsFragment calls doSearch
        // instead of creating a new fragment.
        if (!isSearchResultsFragmentVisible()) {
            SearchResultsFragment searchFragment = SearchResultsFragment.instantiateWithSearchPhrase(this, mSearchPhrase);
            replaceMiddleFragment(searchFragment);
            // The delete button stays hidden while searching; handleSearchClosed shows it again.
            hideDeleteButton();
        }
    }

    private boolean isSearchResultsFragmentVisible() {
        return mMiddleFragment instanceof SearchResultsFragment;
    }

    private void hideDeleteButton() {
        mLeftMenuFragment.hideDeleteButton();
    }

    private void initLeftMenuFragment() {
        // Both side menu fragments are defined in the menu layouts and found by id, not created
        // here.
        mLeftMenuFragment = (LeftMenuFragment) getSupportFragmentManager().findFragmentById(R.id.left_menu_fragment);
    }

    private void initRightMenuFragment() {
        mRightMenuFragment = (RightMenuFragment) getSupportFragmentManager().findFragmentById(R.id.right_menu_fragment);
    }

    private void initSearchInput() {
        mSearchInputContainer = (RelativeLayout) findViewById(R.id.search_field_container);
        // Branding decides whether the search field is shown at all.
        mSearchInputContainer.setVisibility(Branding.getVisibilityForBoolean("search_enabled"));
        mSearchInputIcon = (IconView) findViewById(R.id.kiosk_toolbar_search_icon);
        mSearchInput = (EditText) findViewById(R.id.kiosk_toolbar_search_input);
        mSearchInput.setText(mSearchPhrase);
        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false lets the system handle other
                // editor actions as usual.
                boolean finishedSearch = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mSearchPhrase = mSearchInput.getText().toString();
                    handleSearchPhrase();
                    finishedSearch = true;
                }
                return finishedSearch;
            }
        });
        mSearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The search icon's selected state follows the input focus.
                mSearchInputIcon.setSelected(hasFocus);
                if (hasFocus) {
                    // Focusing the search field leaves any delete mode in the middle pane.
                    disableDeleteModeInMiddleFragment();
                }
            }
        });
        // Focus is cleared so the field does not start focused and trigger the listener above on
        // creation.
        mSearchInput.clearFocus();
    }

    private void disableDeleteModeInMiddleFragment() {
        // Only the covers and bookmarks fragments have a delete mode; search results are left as
        // they are.
        if (isCoversFragmentVisible()) {
            ((CoversFragment)mMiddleFragment).disableDeleteMode();
        } else if (mMiddleFragment instanceof BookmarksFragment) {
            ((BookmarksFragment)mMiddleFragment).disableDeleteMode();
        }
    }

    private boolean isCoversFragmentVisible() {
        return mMiddleFragment instanceof CoversFragment;
    }

    private void initFilterTitleContainer() {
        mFilterTitleContainer = findViewById(R.id.kiosk_filter_title_container);
        initFilterTitleText();
    }

    private void initFilterTitleText() {
        // SEARCH_RESULTS has no case, so its title stays unchanged until onSearchFinished sets the
        // result counts.
        switch (mFilterMode) {
            case ALL:
            case CATEGORIES:
            case FILTERED: handleSetCategoryFilterTitleAsync(); break;
            case DOWNLOADED: setFilterTitle(R.string.button_text_downloaded_editions); break;
            case PURCHASED: setFilterTitle(R.string.button_text_purchased_editions); break;
            case BOOKMARKS: setFilterTitle(R.string.button_text_bookmarks); break;
        }
    }

    private void setFilterTitle(int resId) {
        setFilterTitle(getString(resId));
    }

    private void setFilterTitle(String title) {
        // An empty title changes nothing, including button visibility; handleSearchPhrase relies
        // on this to keep the old title until results arrive.
        if (!TextUtils.isEmpty(title)) {
            TextView titleTextView = (TextView) findViewById(R.id.kiosk_filter_title);
            titleTextView.setText(title.toUpperCase());
            // The title container gets a partly transparent background (alpha 210) each time a
            // title is set.
            UiUtils.setBackgroundAlpha(mFilterTitleContainer, 210);
            handleFilterTitleButtonsVisibility();
            handleFilterTitleContainerPosition();
        }
    }

    private void handleFilterTitleButtonsVisibility() {
        // Example: PURCHASED on the covers grid shows only the filter icon, DOWNLOADED shows
        // neither, and search results show both the filter and the close icon.
        if (isCoversFragmentVisible() && mFilterMode != FilterMode.DOWNLOADED) {
            mFilterIcon.setVisibility(View.VISIBLE);
            mSearchCloseIcon.setVisibility(View.GONE);
        } else if (isSearchResultsFragmentVisible()) {
            mFilterIcon.setVisibility(View.VISIBLE);
            mSearchCloseIcon.setVisibility(View.VISIBLE);
        } else {
            mFilterIcon.setVisibility(View.GONE);
            mSearchCloseIcon.setVisibility(View.GONE);
        }
    }

    private void handleFilterTitleContainerPosition() {
        // Bookmarks and search results reset any header offset; a covers fragment keeps its
        // current offset.
        if (!isCoversFragmentVisible()) {
            mFilterTitleContainer.setTranslationY(0);
        }
    }

    private void handleSetCategoryFilterTitleAsync() {
        // First loads the selected category by id, then hands it to the overload below for a
        // second lookup.
        AsyncDatabaseHelper.getCategory(mSelectedCategoryId, new AutomatikInvokerTaskListener<Category>() {
            @Override
            public void onTaskFinished(Category category) {
                handleSetCategoryFilterTitleAsync(category);
            }
        });
    }

    private void handleSetCategoryFilterTitleAsync(final Category category) {
        // The second lookup decides between the category's own name and the all-editions text.
        AsyncDatabaseHelper.getCategoriesWithoutCategoryFiltered(new AutomatikInvokerTaskListener<List<Category>>() {
            @Override
            public void onTaskFinished(List<Category> categories) {
                // When the filtered category list holds only virtual categories, the generic
                // all-editions title replaces the category name.
                String categoryName = Utils.isVirtualCategoriesOnly(categories)
                        ? getString(R.string.button_text_all_editions)
                        : category.mName;
                setFilterTitle(categoryName);
            }
        });
    }

    private void initFilterIcons() {
        mFilterIcon = (IconView) findViewById(R.id.kiosk_filter_icon);
        mSearchCloseIcon = (IconView) findViewById(R.id.kiosk_search_close_icon);

        // The icon starts activated when FilterOverlayFragment reports that a filter is applied.
        mFilterIcon.setActivated(FilterOverlayFragment.isFilterApplied());
    }

    private void initMainContainerHeight() {
        // The height can be read only after layout; the listener stores it for the header
        // animations.
        UiUtils.waitForLayoutPrepared(findViewById(R.id.activity_main_container), new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View preparedView) {
                mMainContainerHeight = preparedView.getHeight();
            }
        });
    }

    /**
     * An edition id extra from the stack widget opens the reader straight away; -1 means the extra
     * is absent. The extra is removed, so a recreated activity does not open the reader again.
     */
    private void handleOpenReaderFromStackWidgetIfNeeded() {
        Intent intent = getIntent();
        if (intent != null) {
            handleOpenReaderFromStackWidget(intent);
        }
    }

    private void handleOpenReaderFromStackWidget(Intent intent) {
        // -1 means the extra is absent, so only a real edition id opens the reader.
        long editionId = intent.getLongExtra("com.zaltafen.client.stackwidget.EXTRA_EDITION_ID", -1);
        if (editionId != -1) {
            ActivityLauncher.launchReaderActivityForResultAsync(this, editionId, REQUEST_CODE_OPEN_READER);
            intent.removeExtra("com.zaltafen.client.stackwidget.EXTRA_EDITION_ID");
        }
    }

    private void applyBrandingSettings() {
        int filterVisibility = Branding.getVisibilityForBoolean("filter_menu_enabled");
        // Hides the left menu icon with the same branding flag that limits the sliding menu to the
        // right side.
        setVisibility(findViewById(R.id.kiosk_toolbar_left_menu_icon), filterVisibility);
    }

    private void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so @Subscribe handlers get
        // events only while the activity is in the foreground.
        tryUnregisterEventBus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        tryRegisterEventBus();

        // Runs on every resume, so returning from another screen never leaves the keyboard open
        // over the kiosk.
        dismissKeyboard();
        showReviewDialogIfTimePassed();
        handleRequestProfileUpdate();
    }

    private void dismissKeyboard() {
        // Hides the soft keyboard, then moves focus to the toolbar so the search field no longer
        // holds it.
        UiUtils.dismissKeyboard(this, mSearchInput);
        removeSearchInputFocus();
    }

    private void removeSearchInputFocus() {
        findViewById(R.id.kiosk_toolbar_container).requestFocus();
    }

    private void showReviewDialogIfTimePassed() {
        // The first visit stores now plus one interval, so the first prompt comes after about two
        // intervals. Example with a 7-day interval: stored day 7, prompt after day 14, and after
        // that each 7 days.
        if (PreferencesHelper.getLastReviewAskTime() == 0) {
            PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis() + Utils.getReviewIntervalInMilliSec());
        } else {
            // The prompt appears only while the app is not marked as reviewed, and the stored time
            // is reset to now each time it is shown.
            if (!PreferencesHelper.isAppReviewed() && PreferencesHelper.getLastReviewAskTime() + Utils.getReviewIntervalInMilliSec() < System.currentTimeMillis()) {
                showReviewDialog();
                PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis());
            }
        }
    }

    private void showReviewDialog() {
        ActivityLauncher.launchReviewDialog(this);
    }

    private void handleRequestProfileUpdate() {
        // Without an auth token no account exists yet, so the retry dialog is offered instead of a
        // profile request.
        if (TextUtils.isEmpty(PreferencesHelper.getAuthToken())) {
            showRetryDialogIfNotInitialised();
        } else {
            requestProfileUpdateIfNetwork();
        }
    }

    private void showRetryDialogIfNotInitialised() {
        // The condition is checked again because onAccountCreationFailed calls this directly, and
        // a missing token or missing API URLs both count as not initialised.
        if (TextUtils.isEmpty(PreferencesHelper.getAuthToken())
                || PreferencesHelper.getApiUrls() == null) {

            DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleDialogOnClick(which);
                }
            };
            DialogHelper.showAlertDialog(this,
                    R.string.alert_dialog_not_initialised_app_title,
                    R.string.alert_dialog_not_initialised_app_message,
                    R.string.retry,
                    R.string.settings,
                    false,
                    alertListener);
        }
    }

    private void handleDialogOnClick(int which) {
        // Retry creates the account and blocks the screen with a progress dialog until the
        // listener answers; the other button opens the system settings.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            AccountHelper.handleCreateAccountRequest(this, createAccountCreationListener());
            ProgressDialogHelper.show(this, false);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
            startActivity(settingsIntent);
        }
    }

    private AccountCreationListener createAccountCreationListener() {
        // Success goes on to the profile update; failure shows the retry dialog again, so the user
        // stays in this loop until an account exists or they leave.
        return new AccountCreationListener() {
            @Override
            public void onAccountCreatedOrUpdated() {
                ProgressDialogHelper.dismiss();
                requestProfileUpdateIfNetwork();
            }

            @Override
            public void onAccountCreationFailed() {
                ProgressDialogHelper.dismiss();
                showRetryDialogIfNotInitialised();
            }
        };
    }

    private void requestProfileUpdateIfNetwork() {
        // Offline nothing is requested, and the kiosk shows whatever the database already holds.
        if(NetworkHelper.isNetworkAvailable()) {
            showProgressDialogIfNoCovers();
            ProfileUpdater profileUpdater = new ProfileUpdater(createProfileUpdateListener());
            profileUpdater.requestUpdate();
        }
    }

    private void showProgressDialogIfNoCovers() {
        // The progress dialog blocks only when the database has no covers to show, and it is never
        // stacked twice.
        if (!DatabaseHelper.areCoversInDatabase() && !ProgressDialogHelper.isShowing()) {
            showProgressDialog();
        }
    }

    private UpdateListener<Profile> createProfileUpdateListener() {
        return new UpdateListener<Profile>() {
            @Override
            public void onJsonParsed(Profile profile) {
            }

            @Override
            public void onDatabaseUpdated(Profile filteredProfile) {
                requestPromotionElementsUpdate();
                setUpKiosk();
                GcmHelper.registerIfNeeded(MainActivity.this);
            }

            @Override
            public void onDatabaseUpdateFailed() {
                Toaster.toastLong(R.string.toast_error_profile_persisting_failed);
                dismissProgressDialog();
            }

            @Override
            public void onResponseFailed(String message) {
                Toaster.toastLong(R.string.toast_error_fetching_profile_failed, message);
                dismissProgressDialog();
            }

            @Override
            public void onNothingDidChange() {
                initMiddleMenuFragment();
                GcmHelper.registerIfNeeded(MainActivity.this);
            }
        };
    }

    private void requestPromotionElementsUpdate() {
        // Runs only after a profile was stored, so promotions are fetched against current data.
        PromotionElementsUpdater promotionElementsUpdater = new PromotionElementsUpdater(createPromotionElementsUpdateListener());
        promotionElementsUpdater.requestUpdate();
    }

    private UpdateListener<PromotionsContainer> createPromotionElementsUpdateListener() {
        return new UpdateListener<PromotionsContainer>() {
            @Override
            public void onJsonParsed(PromotionsContainer promotionContainer) {
            }

            @Override
            public void onDatabaseUpdated(PromotionsContainer promotionContainer) {
                refreshPromotionDataIfNeeded();
            }

            @Override
            public void onDatabaseUpdateFailed() {
                // Promotion failures only show a toast; the kiosk itself stays usable.
                Toaster.toastLong(R.string.toast_error_promotions_persisting_failed);
            }

            @Override
            public void onResponseFailed(String message) {
                Toaster.toastLong(R.string.toast_error_fetching_promotions_failed, message);
            }

            @Override
            public void onNothingDidChange() {
            }
        };
    }

    private void refreshPromotionDataIfNeeded() {
        // Promotions appear only in the covers fragment, so other middle fragments are skipped.
        if (isCoversFragmentVisible()) {
            CoversFragment coversFragment = (CoversFragment) mMiddleFragment;
            coversFragment.refreshPromotionDataIfNeeded();
        }
    }

    private void setUpKiosk() {
        // A selected category the new profile no longer contains falls back to 0. Example: stored
        // id 12 is missing after the update, so 0 is stored and all editions are shown.
        boolean selectedCategoryExists = DatabaseHelper.isCategoryInDatabase(mSelectedCategoryId);
        mSelectedCategoryId = selectedCategoryExists ? mSelectedCategoryId : 0;
        PreferencesHelper.setSelectedCategoryId(mSelectedCategoryId);

        // The title is set up before the middle fragment and menus are rebuilt, then first-run
        // dialogs run last.
        initFilterTitleContainer();
        initMiddleMenuFragment();
        mLeftMenuFragment.handleInitCategoryButtons();
        mRightMenuFragment.handleImprintButtonVisibility();
        handleShowInitialCategoryChooser();
        showExternalLoginWebViewIfNeeded();
    }

    /**
     * Runs once per installation, because the first-open flag is stored afterwards. The category
     * chooser appears only with more than one real category (the count includes category 0, all
     * editions); otherwise help is shown.
     */
    private void handleShowInitialCategoryChooser() {
        if (!PreferencesHelper.isAppOpenedInitial()) {
            if (Branding.getBoolean("initial_category_chooser_enabled") && DatabaseHelper.getCategoriesCount() > 2) {
                ActivityLauncher.launchCategoryChooserDialog(this);
            } else {
                handleShowHelp();
            }
            PreferencesHelper.setAppOpenedInitial();
        }
    }

    private void showExternalLoginWebViewIfNeeded() {
        if (shouldShowExternalLoginWebView()) {
            Utils.openInternalBrowser(this, Branding.getExternalRegistrationEndpointUrl());
            // The flag keeps the external registration page from opening again on later profile
            // updates while the helper holds this state.
            InstanceStateHelper.getInstance().putBoolean(STATE_KEY_DID_OPEN_EXTERNAL_LOGIN_WEB_VIEW, true);
        }
    }

    private boolean shouldShowExternalLoginWebView() {
        return Branding.getBoolean("external_registration_enabled")
                && !PreferencesHelper.isUserLoggedIn()
                && !InstanceStateHelper.getInstance().getBoolean(STATE_KEY_DID_OPEN_EXTERNAL_LOGIN_WEB_VIEW);
    }

    /**
     * Back from search returns to the category or filter view instead of leaving the activity. An
     * open filter overlay is closed as by its close button, which shows the filter title again.
     */
    @Override
    public void onBackPressed() {
        if (isFilterOverlayFragmentVisible()) {
            closeFilterOverlayIfNeeded();
        } else if (isSearchResultsFragmentVisible()) {
            disableSearchFragment();
        } else {
            super.onBackPressed();
        }
    }

    private void disableSearchFragment() {
        // Leaving search returns to FILTERED when the overlay filter is still applied, otherwise
        // to CATEGORIES, and shows the covers of the current category.
        mFilterMode = FilterOverlayFragment.isFilterApplied() ? FilterMode.FILTERED : FilterMode.CATEGORIES;
        handleShowCoversOfCategory(mSelectedCategoryId);
        handleSetCategoryFilterTitleAsync();
        handleFilterTitleButtonsVisibility();
        handleSearchClosed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A push tapped while the activity already runs arrives here instead of through onCreate.
        handlePushNotificationIntent(intent);
    }

    private void handlePushNotificationIntent(Intent pushNotificationIntent) {
        String pushMessage = pushNotificationIntent.getStringExtra(INTENT_KEY_PUSH_MESSAGE);
        // An empty or missing message opens no dialog; otherwise the extra is removed from the
        // activity's intent so it is not shown again.
        if (!TextUtils.isEmpty(pushMessage)) {
            openPushDialog(pushMessage);
            getIntent().removeExtra(INTENT_KEY_PUSH_MESSAGE);
        }
    }

    private void openPushDialog(String message) {
        DialogHelper.showSingleAlertDialog(this, R.string.push_title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is also passed to the middle fragment, the left menu and the billing
        // helper, so each of them has to filter by request code itself.
        super.onActivityResult(requestCode, resultCode, data);
        handleSelectedCategory(requestCode, resultCode, data);
        mMiddleFragment.onActivityResult(requestCode, resultCode, data);
        mLeftMenuFragment.onActivityResult(requestCode, resultCode, data);
        tryHandleGooglePurchaseIntent(requestCode, resultCode, data);
    }

    private void tryHandleGooglePurchaseIntent(int requestCode, int resultCode, Intent data) {
        try {
            handlePurchaseIntentIfNeeded(requestCode, resultCode, data);
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    private void handlePurchaseIntentIfNeeded(int requestCode, int resultCode, Intent data)
            throws ApiNotInitializedException {
        InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        if (inAppBillingHelper instanceof GoogleInAppBillingHelper) {
            ((GoogleInAppBillingHelper)inAppBillingHelper).handlePurchaseIntentIfNeeded(requestCode, resultCode, data);
        }
    }

    private void handleSelectedCategory(int requestCode, int resultCode, Intent data) {
        // Help may open after any result that carries data, not only after the category chooser; a
        // category is applied only for CATEGORY_REQUEST_CODE with RESULT_OK.
        if (data != null) {
            if (requestCode == CATEGORY_REQUEST_CODE && resultCode == RESULT_OK) {
                // The default of 0 selects all editions when the chooser returns no id.
                long categoryId = data.getLongExtra("category_id", 0);
                String categoryName = data.getStringExtra("category_name");
                setSelectedCategory(categoryId, categoryName);
            }
            handleShowHelp();
        }
    }

    private void setSelectedCategory(long categoryId, String categoryName) {
        // The id is stored and the mode set before handleShowCoversOfCategory, because a new
        // covers fragment reads mFilterMode.
        PreferencesHelper.setSelectedCategoryId(categoryId);
        mFilterMode = FilterMode.CATEGORIES;
        mSelectedCategoryId = categoryId;
        handleShowCoversOfCategory(mSelectedCategoryId);
        setFilterTitle(categoryName);
        mLeftMenuFragment.setButtonSelectedByCategoryId(mSelectedCategoryId);
        handleFilterTitleButtonsVisibility();
    }

    private void handleShowHelp() {
        // Automatic help is gated by branding, while onClickHelp opens it without this check.
        if (Branding.getBoolean("help_enabled")) {
            Intent intent = new Intent(this, HelpKioskActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Public with a View parameter, as layout onClick handlers require; the same holds for the
     * other onClick methods here.
     */
    public void onClickCloseSearch(View view) {
        disableSearchFragment();
    }

    public void onClickLeftMenuIcon(View view) {
        mSlidingMenu.showMenu(true);
        FlurryHelper.logEvent("kiosk_show_filter_navigation");
    }

    public void onClickRightMenuIcon(View view) {
        mSlidingMenu.showSecondaryMenu(true);
        FlurryHelper.logEvent("kiosk_show_user_navigation");
    }

    public void onClickSearchIcon(View view) {
        // The phrase is read from the input first, delete mode ends, then the search runs.
        initSearchPhrase();
        disableDeleteModeInMiddleFragment();
        handleSearchPhrase();
    }

    private void initSearchPhrase() {
        EditText searchInput = (EditText) findViewById(R.id.kiosk_toolbar_search_input);
        mSearchPhrase = searchInput.getText().toString();
    }

    private void handleSearchPhrase() {
        // At least three characters are needed: "ab" only shows a toast, "abc" switches to
        // SEARCH_RESULTS. The keyboard is dismissed in both cases.
        if (mSearchPhrase.length() > 2) {
            mFilterMode = FilterMode.SEARCH_RESULTS;
            handleShowSearchResultsFragment();
            FlurryHelper.logEvent("show_search", "kiosk");
            // The empty title leaves the old title until onSearchFinished shows the counts.
            setFilterTitle("");
        } else {
            Toaster.toastLong(R.string.toast_search_phrase_not_valid);
        }
        dismissKeyboard();
    }

    private void handleShowSearchResultsFragment() {
        // An open filter overlay is closed before the search is shown or repeated.
        closeFilterOverlayIfNeeded();
        if (isSearchResultsFragmentVisible()) {
            doSearch();
        } else {
            showSearchResultsFragment();
        }
    }

    private void doSearch() {
        if (isSearchResultsFragmentVisible()) {
            ((SearchResultsFragment)mMiddleFragment).handleSearch(mSearchPhrase);
        }
    }

    public void onClickSharing(View view) {
        ActivityLauncher.launchKioskSharingDialog(this);
        FlurryHelper.logEvent("kiosk_layer_sharing");
    }

    public void onClickImprint(View view) {
        ActivityLauncher.launchImprintDialog(this);
        FlurryHelper.logEvent("kiosk_layer_terms");
    }

    public void onClickRestore(View view) {
        showRestoreDialogIfNetwork();
        FlurryHelper.logEvent("kiosk_layer_restore");
    }

    public void showRestoreDialogIfNetwork() {
        // Restoring purchases needs the network; offline only a toast is shown.
        if (NetworkHelper.isNetworkAvailable()) {
            showRestoreDialog();
        } else {
            Toaster.toastLong(R.string.toast_no_internet_connection);
        }
    }

    private void showRestoreDialog() {
        DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                handleRestoreDialogClick(button);
            }
        };

        DialogHelper.showAlertDialog(this,
                R.string.alert_dialog_restore_purchases_title,
                R.string.alert_dialog_restore_purchases_message,
                alertListener);
    }

    private void handleRestoreDialogClick(int button) {
        // Only the positive button starts the restore; any other button just closes the dialog.
        if (button == DialogInterface.BUTTON_POSITIVE) {
            InAppBillingHelper.getInstance().handleRestorePurchases();
        }
    }

    public void onClickHelp(View view) {
        Intent intent = new Intent(this, HelpKioskActivity.class);
        startActivity(intent);
        FlurryHelper.logEvent("show_help", "kiosk");
    }

    public void onClickSettings(View view) {
        ActivityLauncher.launchSettingsDialog(this);
        FlurryHelper.logEvent("kiosk_layer_settings");
    }

    public void onClickLogo(View view) {
        Utils.openExternalBrowser(this, Branding.getString("shop_logo_url"));
    }

    public void onClickSigning(View view) {
        // A logged-in user gets the logout confirmation, anyone else the signing dialog, titled
        // for login and registration when registration is enabled.
        if (PreferencesHelper.isUserLoggedIn()) {
            showLogoutDialog();
        } else {
            int titleResId = Branding.getBoolean("registration_enabled") ? R.string.button_text_login_and_register : R.string.button_text_login;
            ActivityLauncher.launchSigningDialog(this, titleResId);
            FlurryHelper.logEvent("kiosk_layer_login");
        }
    }

    private void showLogoutDialog() {
        DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                handleLogoutDialogClick(button);
            }
        };

        DialogHelper.showAlertDialog(this,
                R.string.alert_dialog_deleting_edition_after_logout_title,
                R.string.alert_dialog_deleting_edition_after_logout_message,
                alertListener);
    }

    private void handleLogoutDialogClick(int button) {
        // Logout starts only when confirmed, because it also deletes downloaded editions and
        // bookmarks.
        if (button == DialogInterface.BUTTON_POSITIVE) {
            trySendLogoutUserRequest();
        }
    }

    private void trySendLogoutUserRequest() {
        try {
            // An uninitialised API shows its message as a toast, and no progress dialog is opened.
            sendLogoutUserRequest();
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    /**
     * The progress dialog is dismissed on request failure, on a failure in tryLogoutUserFromDevice
     * or after the downloaded editions are deleted.
     */
    private void sendLogoutUserRequest() throws ApiNotInitializedException {
        showProgressDialog();
        DeviceInformation deviceInformation = new DeviceInformation();
        // The device information is sent as JSON with the logout request.
        ServerHelper.sendLogoutUserRequest(deviceInformation.toJsonString(), createUserLogoutRequestListener());
    }

    private RequestListener<Reader> createUserLogoutRequestListener() {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader responseReader, int statusCode) {
                // The response is handed on without checking the status code; parsing or
                // persisting errors are handled in tryLogoutUserFromDevice.
                tryLogoutUserFromDevice(responseReader);
            }

            @Override
            public void onResponseFailed(Exception e) {
                DebugLogger.e("Logout failed " + e.getMessage(), e);
                Toaster.toastLong(R.string.toast_error_logout_failed, e.getMessage());
                MainActivity.this.dismissProgressDialog();
            }
        };
    }

    private void tryLogoutUserFromDevice(Reader responseReader) {
        // Any exception ends the logout with a toast and closes the progress dialog, since the
        // deletion listener would not run then.
        try {
            logoutUserFromDevice(responseReader);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryLogoutUserFromDevice ::", e);
            Toaster.toastLong(R.string.toast_error_logout_failed, e.getMessage());
            dismissProgressDialog();
        }
    }

    private void logoutUserFromDevice(Reader responseReader) throws Exception {
        // The returned user is stored first, then the local login flag and button text change, and
        // finally editions and bookmarks are deleted by two independent async tasks.
        persistAccountInformation(responseReader);
        PreferencesHelper.setUserIsLoggedIn(false);
        mRightMenuFragment.refreshLoginButtonText();
        FileHelper.deleteAndCancelAllDownloadedEditionsAsync(createEditionsDeletionListener());
        AsyncDatabaseHelper.deleteAllBookmarks(createBookmarksDeletionListener());
    }

    private void persistAccountInformation(Reader responseReader) throws Exception {
        User user = GsonHelper.parseUserFromReader(responseReader);
        tryPersistUser(user);
    }

    private void tryPersistUser(User user) {
        try {
            // A failed user save is only logged, so the logout still completes.
            new PersistUserCallable(user).call();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistUser ::", e);
        }
    }

    private AutomatikInvokerTaskListener<Void> createEditionsDeletionListener() {
        return new AutomatikInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                // After deletion, the cached ETag for the base server URL is dropped and a new
                // profile request is made, then the progress dialog closes.
                tryRemoveProfileEtag();
                requestProfileUpdateIfNetwork();
                dismissProgressDialog();
            }
        };
    }

    private void tryRemoveProfileEtag() {
        try {
            // A missing base URL is only logged; the profile request below still runs.
            ETagCache.removeETag(ServerUrlHolder.getBaseServerUrl());
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, ":: tryRemoveProfileEtag ::", e);
        }
    }

    private AutomatikInvokerTaskListener<Void> createBookmarksDeletionListener() {
        return new AutomatikInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                // Bookmarks are refreshed only when the bookmarks fragment is the one shown.
                refreshBookmarksIfNeeded();
            }
        };
    }

    private void refreshBookmarksIfNeeded() {
        if (mMiddleFragment instanceof BookmarksFragment) {
            ((BookmarksFragment)mMiddleFragment).refreshBookmarks();
        }
    }

    public void onClickSubscription(View view) {
        ActivityLauncher.launchKioskSubscriptionsDialog(this);
        FlurryHelper.logEvent("kiosk_layer_subscriptions");
    }

    public void onClickVoucher(View view) {
        ActivityLauncher.launchVoucherDialog(this);
        FlurryHelper.logEvent("kiosk_layer_voucher_code");
    }

    public void onClickReview(View view) {
        showReviewDialog();
    }

    @Subscribe
    public void onClickCoverInfoButton(CoverInfoEvent event) {
        // The event carries the description text shown in the dialog.
        ActivityLauncher.launchCoverDescriptionDialog(this, event.mDescription);
        FlurryHelper.logEvent("kiosk_show_edition_info");
    }

    public void onClickAllButton(View view) {
        // The overlay state is cleared and the overlay closed before switching to all editions, so
        // the filter icon can be deactivated.
        handleFilterOverlayFragment();

        // Preference, id and mode are all reset to all editions before the grid is refreshed.
        PreferencesHelper.setSelectedCategoryId(0);
        mSelectedCategoryId = 0;
        mFilterMode = FilterMode.ALL;
        mLeftMenuFragment.handleClickOnIconButton((IconButton) view);
        handleShowCoversOfCategory(0);
        setFilterTitle(R.string.button_text_all_editions);
        handleSearchClosed();
        setFilterIconActivated(false);
        FlurryHelper.logEvent("kiosk_show_filter_all_editions");
    }

    private void handleFilterOverlayFragment() {
        // Clears the overlay's stored state first, so a later overlay starts without the previous
        // filter.
        FilterOverlayFragment.clearInstanceState();
        closeFilterOverlayIfNeeded();
    }

    private void closeFilterOverlayIfNeeded() {
        if (isFilterOverlayFragmentVisible()) {
            // Closing goes through the event bus, so the overlay removes itself and posts
            // FilterClosedEvent in reply.
            EventBusProvider.getInstance().post(new CloseFilterOverlayEvent());
        }
    }

    private boolean isFilterOverlayFragmentVisible() {
        return UiUtils.isFilterOverlayFragmentVisible(getSupportFragmentManager());
    }

    private void handleSearchClosed() {
        // Clears the search input and shows the delete button again that showSearchResultsFragment
        // hid.
        mSearchInput.setText("");
        mSearchInput.clearFocus();
        mLeftMenuFragment.showDeleteButton();
    }

    public void onClickDownloadedButton(View view) {
        handleFilterOverlayFragment();

        // Only the stored id becomes 0; mSelectedCategoryId keeps its value.
        PreferencesHelper.setSelectedCategoryId(0);
        mFilterMode = FilterMode.DOWNLOADED;
        mLeftMenuFragment.handleClickOnIconButton((IconButton) view);
        handleShowCoversWithoutCategory();
        setFilterTitle(R.string.button_text_downloaded_editions);
        handleSearchClosed();
        setFilterIconActivated(false);
        FlurryHelper.logEvent("kiosk_show_filter_downloaded_editions");
    }

    private void handleShowCoversWithoutCategory() {
        // A visible grid switches to the current mode's covers; otherwise a new fragment gets
        // category 0 and the mode name.
        if (isCoversFragmentVisible()) {
            CoversFragment coversFragment = (CoversFragment) mMiddleFragment;
            coversFragment.setCoversOfFilter(mFilterMode);
        } else {
            showCoversFragment(0);
        }
    }

    public void onClickPurchasedButton(View view) {
        // Unlike the all and downloaded buttons, this does not clear the overlay state or
        // deactivate the filter icon.
        PreferencesHelper.setSelectedCategoryId(0);
        mFilterMode = FilterMode.PURCHASED;
        mLeftMenuFragment.handleClickOnIconButton((IconButton) view);
        handleShowCoversWithoutCategory();
        setFilterTitle(R.string.button_text_purchased_editions);
        handleSearchClosed();
        FlurryHelper.logEvent("kiosk_show_filter_purchased_editions");
    }

    public void onClickBookmarksButton(View view) {
        // Mode is set before showBookmarksFragment, which does nothing if bookmarks are already
        // shown.
        mFilterMode = FilterMode.BOOKMARKS;
        mLeftMenuFragment.handleClickOnIconButton((IconButton) view);
        showBookmarksFragment();
        setFilterTitle(R.string.button_text_bookmarks);
        handleSearchClosed();
        closeFilterOverlayIfNeeded();
        FlurryHelper.logEvent("kiosk_show_filter_bookmarks");
    }

    public void onClickDeleteButton(View view) {
        // Switches delete mode in covers or bookmarks, then toggles the sliding menu.
        toggleDeleteModeInMiddleFragment();
        closeFilterOverlayIfNeeded();
    }

    private void toggleDeleteModeInMiddleFragment() {
        if (isCoversFragmentVisible()) {
            ((CoversFragment)mMiddleFragment).toggleDeleteMode();
        } else if (mMiddleFragment instanceof BookmarksFragment) {
            ((BookmarksFragment)mMiddleFragment).toggleDeleteMode();
        }
        mSlidingMenu.toggle();
    }

    @Subscribe
    public void onClickCategory(CategoryClickEvent event) {
        // A category chosen in the menu replaces any overlay filter, so the overlay state is
        // cleared and the icon deactivated.
        handleFilterOverlayFragment();
        setFilterIconActivated(false);

        setSelectedCategory(event.mCategory);
        mLeftMenuFragment.handleClickOnIconButton(event.mCategoryButton);
        handleSearchClosed();
        FlurryHelper.logEvent("kiosk_show_filter_categories");
    }

    private void setFilterIconActivated(boolean activated) {
        mFilterIcon.setActivated(activated);
    }

    @Subscribe
    public void onSearchFinished(SearchFinishedEvent event) {
        int editionCount = getEditionCountFromSearchResults(event.mSearchResults);
        // The title shows the number of hits and the number of distinct editions they come from.
        setFilterTitle(getString(R.string.search_results_amount, event.mSearchResults.size(), editionCount));
    }

    private int getEditionCountFromSearchResults(List<SearchResult> searchResultList) {
        // Counts distinct edition ids. Example: hits in editions 3, 3, 8, 8, 8 give 2 editions for
        // 5 results. The list lookup makes this quadratic in the number of results.
        List<Long> editionIdList = new ArrayList<>();
        for (SearchResult searchResult : searchResultList) {
            if (!editionIdList.contains(searchResult.mEditionId)) {
                editionIdList.add(searchResult.mEditionId);
            }
        }
        return editionIdList.size();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Billing services are unbound after super.onDestroy.
        InAppBillingHelper.getInstance().unbindServices();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        InstanceStateHelper instanceStateHelper = InstanceStateHelper.getInstance();
        // Mode and phrase go to the singleton state helper, where initSavedInstanceState reads
        // them on the next creation.
        instanceStateHelper.putString(STATE_KEY_FILTER_MODE, mFilterMode.name());
        instanceStateHelper.putString(STATE_KEY_SEARCH_PHRASE, mSearchPhrase);
    }

    @Override
    public void onOpened() {
        // Opening either menu ends delete mode here and posts an event so other subscribers end it
        // too.
        disableDeleteModeInMiddleFragment();
        EventBusProvider.getInstance().post(new DisableDeleteModeEvent());

        // The logged name depends on which side opened: secondary means the right user menu.
        String flurryEventName = mSlidingMenu.isSecondaryMenuShowing()
                ? "kiosk_show_user_navigation"
                : "kiosk_show_filter_navigation";
        FlurryHelper.logEvent(flurryEventName);
    }

    @Subscribe
    public void onCoverGridScrolledAtTop(CoverGridScrolledAtTopEvent event) {
        animateKioskHeaderInIfNeeded();
    }

    private void animateKioskHeaderInIfNeeded() {
        // The flag blocks repeat slide-ins and is cleared right after the animation starts.
        if (mIsKioskHeaderOut) {
            animateKioskHeaderIn();
            mIsKioskHeaderOut = false;
        }
    }

    private void animateKioskHeaderIn() {
        final View mainContainer = findViewById(R.id.activity_main_container);
        mainContainer.animate().translationY(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener checks the flag at the end, so if a slide-out began meanwhile the
                // enlarged height is not reset.
                if (!mIsKioskHeaderOut) {
                    UiUtils.setViewHeight(mainContainer, mMainContainerHeight);
                }
            }
        });
    }

    @Subscribe
    public void onCoverGridScrolledToBottom(CoverGridScrolledToBottomEvent event) {
        animateKioskHeaderOutIfNeeded();
    }

    private void animateKioskHeaderOutIfNeeded() {
        // A slide-out happens only when branding enables header movement and the header is not
        // already out.
        if (!mIsKioskHeaderOut && isKioskHeaderMovementEnabled()) {
            animateKioskHeaderOut();
            mIsKioskHeaderOut = true;
        }
    }

    private Boolean isKioskHeaderMovementEnabled() {
        return Branding.getBoolean("kiosk_header_movement_enabled");
    }

    private void animateKioskHeaderOut() {
        View mainContainer = findViewById(R.id.activity_main_container);
        final int kioskHeaderHeight = findViewById(R.id.kiosk_header_container).getHeight();

        // The container first grows by the header height, then moves up by it. Example: container
        // 1600 px and header 120 px give height 1720 and translationY -120, so the grid fills the
        // freed space.
        UiUtils.setViewHeight(mainContainer, mMainContainerHeight + kioskHeaderHeight);
        // setListener(null) drops the listener left by a slide-in, so its end callback cannot
        // reset the height after this animation.
        mainContainer.animate().translationY(-kioskHeaderHeight).setDuration(500).setListener(null);
    }

    @Subscribe
    public void onOpenCategory(OpenCategoryEvent event) {
        // The category from the event is applied as in a menu click, and the search is closed.
        setSelectedCategory(event.mCategory);
        handleSearchClosed();
    }

    private void setSelectedCategory(Category category) {
        setSelectedCategory(category.mId, category.mName);
    }

    public void onClickShowFilterOverlay(View view) {
        handleShowFilterOverlay();
    }

    private void handleShowFilterOverlay() {
        // An overlay for categories goes over the covers grid, one with the current phrase goes
        // over search results; other fragments get none.
        if (isCoversFragmentVisible()) {
            addFragmentToMiddleMenuFragment(FilterOverlayFragment.instantiateForCategories(this));
        } else if (isSearchResultsFragmentVisible()) {
            addFragmentToMiddleMenuFragment(FilterOverlayFragment.instantiateWithSearchPhrase(this, mSearchPhrase));
        }
        // The title bar is hidden in every case, and onFilterClosed shows it again.
        hideKioskFilter();
    }

    private void hideKioskFilter() {
        mFilterTitleContainer.setVisibility(View.GONE);
    }

    @Subscribe
    public void onFilterClosed(FilterClosedEvent event) {
        showKioskFilter();
    }

    private void showKioskFilter() {
        mFilterTitleContainer.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onFilterResetted(ResetFilterEvent event) {
        // Resets to all editions without changing the middle fragment, which handles the reset
        // itself.
        mSelectedCategoryId = 0;
        mFilterMode = FilterMode.ALL;
        setFilterIconActivated(false);
        // The title is set after a delay.
        setFilterTitleWithDelay();
        mLeftMenuFragment.setAllEditionsButtonSelected();
    }

    private void setFilterTitleWithDelay() {
        // The Handler uses the looper of the calling thread, here the main thread, and sets the
        // title after 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setFilterTitle(R.string.button_text_all_editions);
            }
        }, 500) ;
    }

    @Subscribe
    public void onFilterCovers(FilterCoversEvent event) {
        // The overlay filter switches to FILTERED and activates the icon, while the stored
        // category preference stays unchanged.
        mSelectedCategoryId = event.mCategory.mId;
        mFilterMode = FilterMode.FILTERED;
        setFilterIconActivated(true);
        mLeftMenuFragment.setButtonSelectedByCategoryId(mSelectedCategoryId);
        // The category from the event is used directly, skipping the first database lookup.
        handleSetCategoryFilterTitleAsync(event.mCategory);
    }

    @Subscribe
    public void onDoFilteredSearch(DoFilteredSearchEvent event) {
        mSelectedCategoryId = event.mCategory.mId;
        // Only mode, id, icon and menu selection change here; the title follows from
        // onSearchFinished.
        mFilterMode = FilterMode.SEARCH_RESULTS;
        setFilterIconActivated(true);
        mLeftMenuFragment.setButtonSelectedByCategoryId(mSelectedCategoryId);
    }

    @Subscribe
    public void onCategoryChanged(ChangeCategoryEvent event) {
        // Only the id, title, grid and menu selection change; mFilterMode stays as it was.
        mSelectedCategoryId = event.getCategoryId();
        setFilterTitle(event.getCategoryName());
        showCoversOfCategory(mSelectedCategoryId);
        mLeftMenuFragment.setButtonSelectedByCategoryId(mSelectedCategoryId);
    }

    @Subscribe
    public void onDeactivateFilterIcon(DeactivateFilterIconEvent event) {
        // Deactivates the filter icon when another component posts this event.
        setFilterIconActivated(false);
    }

}
