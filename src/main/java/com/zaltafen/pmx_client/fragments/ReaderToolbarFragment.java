/*
 * Drives the reader's side toolbar: one ListView whose adapter is swapped between pages,
 * bookmarks, image gallery, search results and special-interest sharing as toolbar icon clicks
 * arrive as Otto bus events. The cover parsed from the activity intent's "cover" extra gates
 * everything: without it the bus is never registered and the view only shows an error text. The
 * selected adapter type survives pauses through InstanceStateHelper, saved in onPause and read
 * back in onCreateView. Lists load asynchronously through AsyncDatabaseHelper callbacks, which
 * write into mListAdapter only if it is still the matching adapter type, because the user may have
 * switched lists meanwhile. The edition itself comes later, through parse events or
 * initRestWithEdition, and unlocks the preview footer and the payment icon.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.ToolbarBookmarkAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarImageAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarPageAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarSearchAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarSpecialInterestsAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.database.SearchHelper;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.listener.ToolbarListItemClickHandler;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkDeletedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionUpdatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FacebookShareEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarBookmarksEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarImageGalleryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarPagesEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSearchEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSharingEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageSelectedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailCreatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ScrollToPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarBookmarkItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarImageItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarSearchResultClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadedEvent;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.pmx_client.views.progresscircle.CircularProgressView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as both click and long-click listener for ToolbarListItemClickHandler, which is told the
 * live adapter type in initToolbarAdapter; posting to Facebook comes from ShareFacebookFragment.
 */
public class ReaderToolbarFragment extends ShareFacebookFragment implements ToolbarListItemClickHandler.OnToolbarListItemClickListener, ToolbarListItemClickHandler.OnToolbarListItemLongClickListener {

	/**
	 * Key under which the selected adapter type's enum name is kept in InstanceStateHelper rather
	 * than in the fragment's own Bundle.
	 */
	public static final String BUNDLE_KEY_ADAPTER_TYPE_NAME = "bundle_key_adapter_type_name";

	private BaseToolbarAdapter mListAdapter;
	private ListView mListView;
	private View mSearchInputContainer;
	private EditText mSearchInput;
	private TextView mEmptyTextView;
	private TextView mToolbarTitle;
	private CircularProgressView mProgressCircle;
	private IconView mGoToTopButton;
	private RelativeLayout mSharingContainer;
	/**
	 * Starts as PAGE, is replaced by the stored name in initSavedInstanceState before views are
	 * built, and again by every initToolbarAdapter call.
	 */
	private ToolbarAdapterType mSelectedAdapterType = ToolbarAdapterType.PAGE;
	private ToolbarListItemClickHandler mToolbarListItemClickHandler;
	/**
	 * Null until EditionParsedEvent, EditionDidNotChangeEvent or initRestWithEdition supplies it;
	 * while null, isPreview is false and the page list is read from the database.
	 */
	private Edition mEdition;
	/**
	 * Inflated once, when a preview edition first arrives, and then reused for every add and
	 * remove of the list footer.
	 */
	private View mPreviewFooterView;
	/**
	 * When null the fragment shows only an error text and never registers on the bus.
	 */
	private Cover mCover;
	private String mSearchPhrase;
	/**
	 * Icon currently drawn as selected; setToolbarIconSelected dereferences it, so
	 * initToolbarIcons must set it before any click event.
	 */
	private View mSelectedIconView;
	private View mPaymentIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cover has to be read here, before onCreateView and onResume, because both branch on
		// whether mCover is null.
		initIntentExtras();
	}

	private void initIntentExtras() {
		Bundle extras = getActivity().getIntent().getExtras();

		if (extras != null) {
			tryInitCover(extras);
		}
	}

	/**
	 * Any parse failure is logged and leaves mCover null, which switches the fragment to its
	 * error-only view.
	 */
	private void tryInitCover(Bundle extras) {
		try {
			initCover(extras);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryInitCover ::", e);
		}
	}

	private void initCover(Bundle extras) throws Exception {
		// The cover arrives as a JSON string under the "cover" extra.
		String coverAsString = extras.getString("cover");
		mCover = GsonHelper.parseCoverFromJson(coverAsString);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Skipped without a cover, so none of the @Subscribe handlers, which dereference mCover
		// and the view fields, run in that state.
		tryRegisterEventBusIfPossible();
	}

	private void tryRegisterEventBusIfPossible() {
		if (mCover != null)
			tryRegisterEventBus();
	}

	@Override
	public void onPause() {
		super.onPause();

		tryUnregisterEventBusIfPossible();
		// Persisting the type on each pause lets a rebuilt view reopen the same list.
		saveInstanceState();
	}

	private void tryUnregisterEventBusIfPossible() {
		if (mCover != null)
			tryUnregisterEventBus();
	}

	private void saveInstanceState() {
		// Stores the enum name; valueOf in initSavedInstanceState reverses it and throws
		// IllegalArgumentException for a name that matches no constant.
		InstanceStateHelper.getInstance().putString(BUNDLE_KEY_ADAPTER_TYPE_NAME, mSelectedAdapterType.name());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.reader_navigation_layout, null);
		// Must run before handleInitViews, because the first adapter, the search input row and the
		// sharing container are all chosen from mSelectedAdapterType.
		initSavedInstanceState();

		handleInitViews(view);

		return view;
	}

	private void initSavedInstanceState() {
		// The current value is the default, so with nothing stored PAGE stays selected.
		String adapterTypeName = InstanceStateHelper.getInstance().getString(BUNDLE_KEY_ADAPTER_TYPE_NAME, mSelectedAdapterType.name());
		mSelectedAdapterType = ToolbarAdapterType.valueOf(adapterTypeName);
	}

	private void handleInitViews(View view) {
		if (mCover == null)
			initViewsWithoutCover(view);
		else
			initViewsWithCover(view);
	}

	/**
	 * Error layout: the header is hidden and only the empty text is set up; every other view field
	 * stays null, so only code reached with a cover may use them.
	 */
	private void initViewsWithoutCover(View view) {
		(view.findViewById(R.id.reader_toolbar_header)).setVisibility(View.GONE);
		mEmptyTextView = (TextView) view.findViewById(R.id.reader_toolbar_empty_text);
		mEmptyTextView.setText(R.string.error_init_reader_toolbar);
		mEmptyTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * Order matters: list view, title, progress circle and empty text must exist before
	 * initToolbarAdapter writes to them, and initToolbarIcons asks the adapter it created for its
	 * icon id.
	 */
	private void initViewsWithCover(View view) {
		initGoToTopButton(view);
		initEmptyTextView(view);
		initListView(view);
		initTitle(view);
		initProgressCircle(view);
		initSearchInput(view);
		initToolbarAdapter(mSelectedAdapterType);
		initToolbarIcons(view);
		initSharing(view);
		applyBrandingSettings(view);
	}

	private void initGoToTopButton(View view) {
		mGoToTopButton = (IconView)view.findViewById(R.id.reader_toolbar_go_to_top_button);
		mGoToTopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scrolls the list back to its first row.
				mListView.smoothScrollToPosition(0);
			}
		});
	}

	private void initEmptyTextView(View view) {
		mEmptyTextView = (TextView) view.findViewById(R.id.reader_toolbar_empty_text);
	}

	private void initListView(View view) {
		mListView = (ListView) view.findViewById(R.id.reader_toolbar_list);
		mToolbarListItemClickHandler = new ToolbarListItemClickHandler(this, this);
		mListView.setOnItemClickListener(mToolbarListItemClickHandler);
		mListView.setOnItemLongClickListener(mToolbarListItemClickHandler);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Slides the button into place once the first row has scrolled away and hides it
				// upward by its own height at the top; with firstVisibleItem 0 and a 48-pixel
				// button, translationY becomes -48.
				mGoToTopButton.animate()
					.translationY(firstVisibleItem > 0 ? 0 : -mGoToTopButton.getHeight())
					.setDuration(300);
			}
		});
	}

	private void initTitle(View view) {
		mToolbarTitle = (TextView) view.findViewById(R.id.reader_toolbar_title);
	}

	private void initProgressCircle(View view) {
		mProgressCircle = (CircularProgressView) view.findViewById(R.id.reader_toolbar_progress_circle);
	}

	private void initSearchInput(View view) {
		mSearchInputContainer = view.findViewById(R.id.reader_toolbar_search_input_container);
		mSearchInput = (EditText) view.findViewById(R.id.reader_toolbar_search_input);
		// Shown only when restoring into SEARCH mode; the toolbar click handlers toggle it
		// afterwards.
		mSearchInputContainer.setVisibility(mSelectedAdapterType == ToolbarAdapterType.SEARCH ? View.VISIBLE : View.GONE);
		mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				// Only the keyboard's search action starts a search; returning false for other
				// actions leaves them to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					handleSearchPhrase();
					handled = true;
				}

				return handled;
			}
		});
	}

	/**
	 * Phrases of three or more characters are searched and shorter ones get a toast, so "ab" is
	 * rejected and "abc" searched; the keyboard is dismissed in both cases.
	 */
	public void handleSearchPhrase() {
		mSearchPhrase = mSearchInput.getText().toString();

		if (mSearchPhrase.length() > 2)
			doSearch();
		else
			toastLong(R.string.toast_search_phrase_not_valid);

		UiUtils.dismissKeyboard(mContext, mSearchInput);
	}

	private void doSearch() {
		// Built on the main thread before the task starts, formatted with the phrase about to be
		// searched.
		final String emptyText = getString(R.string.no_search_results, mSearchPhrase);
		// The progress dialog stays up until onPostExecute dismisses it.
		ProgressDialogHelper.show(mContext, false);

		Utils.executeBackgroundTask(new AsyncTask<Void, Void, List<SearchResult>>() {
			@Override
			protected List<SearchResult> doInBackground(Void... params) {
				// Runs off the main thread and reads mCover.mEditionId and mSearchPhrase from the
				// fragment.
				return new SearchHelper().getSearchResultsOfEdition(mCover.mEditionId, mSearchPhrase);
			}

			@Override
			protected void onPostExecute(final List<SearchResult> searchResults) {
				super.onPostExecute(searchResults);

				// Runs on the main thread; the empty-text state is applied whatever list is shown,
				// while items reach the adapter only if the search adapter is still active.
				handleSetSearchResultsToSearchAdapter(searchResults, emptyText);
				ProgressDialogHelper.dismiss();
			}
		});
	}

	private void handleSetSearchResultsToSearchAdapter(List<SearchResult> searchResults, String emptyText) {
		handleEmptyTextVisibility(searchResults, emptyText);
		setSearchResultsToAdapter(searchResults);
	}

	/**
	 * Takes ready-made text; the int overload below takes a resource id and additionally stops the
	 * progress circle.
	 */
	private void handleEmptyTextVisibility(List items, String emptyText) {
		if (items.isEmpty())
			showEmptyText(emptyText);
		else
			hideEmptyTextView();
	}

	/**
	 * Unlike showEmptyText(int), this leaves the progress circle as it is.
	 */
	private void showEmptyText(String text) {
		mEmptyTextView.setText(text);
		mEmptyTextView.setVisibility(View.VISIBLE);
	}

	private void setSearchResultsToAdapter(List<SearchResult> searchResults) {
		if (mListAdapter instanceof ToolbarSearchAdapter)
			((ToolbarSearchAdapter)mListAdapter).setItems(searchResults);
	}

	/**
	 * Central switch point: records the type, builds the adapter (which may start an async load),
	 * attaches it, and takes the title and the click handler's adapter type from the new adapter.
	 */
	private void initToolbarAdapter(ToolbarAdapterType adapterType) {
		mSelectedAdapterType = adapterType;
		setToolbarAdapter(adapterType);
		mListView.setAdapter(mListAdapter);
		mToolbarTitle.setText(mListAdapter.getTitle());
		mToolbarListItemClickHandler.setAdapterType(mListAdapter.getAdapterType());
	}

	private void setToolbarAdapter(ToolbarAdapterType adapterType) {
		// PAGE and any type not listed here fall through to the page adapter.
		switch (adapterType) {
		case SEARCH:
			setToolbarSearchAdapter();
			break;
		case IMAGE:
			setToolbarImageAdapter();
			break;
		case BOOKMARK:
			setToolbarBookmarkAdapter();
			break;
		case SHARING:
			setToolbarSpecialInterestAdapter();
			break;
		case PAGE:
		default:
			setToolbarPageAdapter();
			break;
		}
	}

	private void setToolbarBookmarkAdapter() {
		showProgressCircle();

		// Starts empty so the list can be attached at once; the database callback fills it later.
		mListAdapter = new ToolbarBookmarkAdapter(new ArrayList<Bookmark>());
		refreshBookmarksIfPossible();
	}

	/**
	 * Public entry point for reloading bookmarks; does nothing without a cover.
	 */
	public void refreshBookmarksIfPossible() {
		if (mCover != null)
			refreshBookmarks();
	}

	private void refreshBookmarks() {
		AsyncDatabaseHelper.getBookmarksOfEdition(mCover.mEditionId, new AutomatikInvokerTaskListener<List<Bookmark>>() {
			@Override
			public void onTaskFinished(List<Bookmark> bookmarks) {
				// The circle is dismissed after the adapter check, so it stops even if the user
				// has already switched to another list.
				handleSetBookmarksToAdapter(bookmarks);
				dismissProgressCircle();
			}
		});
	}

	private void handleSetBookmarksToAdapter(List<Bookmark> bookmarks) {
		// Results are dropped if the bookmark list is no longer shown; an empty result brings up
		// the no-bookmarks text.
		if (mListAdapter instanceof ToolbarBookmarkAdapter) {
			((ToolbarBookmarkAdapter)mListAdapter).setItems(bookmarks);
			handleEmptyTextVisibility(bookmarks, R.string.no_bookmarks_set_reader);
		}
	}

	private void handleEmptyTextVisibility(List items, int emptyTextResId) {
		if (items.isEmpty())
			showEmptyText(emptyTextResId);
		else
			hideEmptyTextView();
	}

	/**
	 * Also stops the progress circle, since showing an empty list ends a load.
	 */
	private void showEmptyText(int stringResId) {
		mEmptyTextView.setText(stringResId);
		mEmptyTextView.setVisibility(View.VISIBLE);
		dismissProgressCircle();
	}

	private void hideEmptyTextView() {
		mEmptyTextView.setVisibility(View.GONE);
	}

	private void dismissProgressCircle() {
		// Guarded so dismiss is called only on a visible circle.
		if (mProgressCircle.isVisible())
			mProgressCircle.dismiss();
	}

	private void setToolbarImageAdapter() {
		showProgressCircle();

		// Attached empty; filled from the database unless an edition update is running, in which
		// case the circle keeps spinning until an edition event calls refreshImagesFromDb.
		mListAdapter = new ToolbarImageAdapter(new ArrayList<Widget>());
		refreshImagesFromDbIfEditionUpdaterNotRunning();
	}

	private void refreshImagesFromDbIfEditionUpdaterNotRunning() {
		if (!DownloadManager.getInstance().isEditionUpdaterRunning())
			refreshImagesFromDb();
	}

	private void refreshImagesFromDb() {
		AsyncDatabaseHelper.getImageWidgetsOfEdition(mCover.mEditionId, new AutomatikInvokerTaskListener<List<Widget>>() {
			@Override
			public void onTaskFinished(List<Widget> imageWidgets) {
				handleSetImagesToAdapter(imageWidgets);
			}
		});
	}

	/**
	 * An empty result shows the no-images text, which also stops the circle; a non-empty one
	 * reaches the list only while the image adapter is active.
	 */
	private void handleSetImagesToAdapter(List<Widget> imageWidgets) {
		if (imageWidgets.isEmpty())
			showEmptyText(R.string.no_images_available);
		else
			setImagesToAdapter(imageWidgets);
	}

	private void setImagesToAdapter(List<Widget> imageWidgets) {
		if (mListAdapter instanceof ToolbarImageAdapter) {
			((ToolbarImageAdapter)mListAdapter).setItems(imageWidgets);
			dismissProgressCircle();
			hideEmptyTextView();
		}
	}

	/**
	 * Search has no initial load: the list starts empty with neither text nor spinner until a
	 * search runs.
	 */
	private void setToolbarSearchAdapter() {
		mListAdapter = new ToolbarSearchAdapter();
		hideEmptyTextView();
		dismissProgressCircle();
	}

	private void setToolbarSpecialInterestAdapter() {
		showProgressCircle();

		mListAdapter = new ToolbarSpecialInterestsAdapter(new ArrayList<SpecialInterest>());

		// Special interests are loaded without the cover's edition id.
		AsyncDatabaseHelper.getSpecialInterests(new AutomatikInvokerTaskListener<List<SpecialInterest>>() {
			@Override
			public void onTaskFinished(List<SpecialInterest> specialInterests) {
				setSpecialInterestsToAdapter(specialInterests);
				dismissProgressCircle();
			}
		});
	}

	private void setSpecialInterestsToAdapter(List<SpecialInterest> specialInterests) {
		if (mListAdapter instanceof ToolbarSpecialInterestsAdapter)
			((ToolbarSpecialInterestsAdapter)mListAdapter).setItems(specialInterests);
	}

	private void setToolbarPageAdapter() {
		// With an edition in memory the pages come from it synchronously; otherwise they are
		// loaded from the database.
		if (mEdition == null)
			setToolbarPageAdapterAsync();
		else {
			mListAdapter = new ToolbarPageAdapter(mListView.getContext(), mEdition.getPages(), mCover.mEditionId);
			hideEmptyTextView();
			dismissProgressCircle();
		}
	}

	private void setToolbarPageAdapterAsync() {
		showProgressCircle();

		mListAdapter = new ToolbarPageAdapter(mListView.getContext(), new ArrayList<Page>(), mCover.mEditionId);

		AsyncDatabaseHelper.getPagesOfEdition(mCover.mEditionId, new AutomatikInvokerTaskListener<List<Page>>() {
			@Override
			public void onTaskFinished(List<Page> pages) {
				setPagesToAdapter(pages);
				// An empty page list leaves the circle spinning; a later EditionParsedEvent fills
				// the pages from the edition and dismisses it.
				dismissProgressCircleIfPagesAvailable(pages);
			}
		});
	}

	private void setPagesToAdapter(List<Page> pages) {
		if (mListAdapter instanceof ToolbarPageAdapter)
			((ToolbarPageAdapter)mListAdapter).setItems(pages);
	}

	private void dismissProgressCircleIfPagesAvailable(List<Page> pages) {
		if (!Utils.isCollectionEmpty(pages))
			dismissProgressCircle();
	}

	private void initToolbarIcons(View view) {
		// The adapter names its own toolbar icon; passing that same view to setToolbarIconSelected
		// simply marks it selected.
		mSelectedIconView = getSelectedToolbarIcon(view);
		setToolbarIconSelected(mSelectedIconView);
		initPaymentIcon(view);
	}

	private IconView getSelectedToolbarIcon(View view) {
		return (IconView)view.findViewById(mListAdapter.getToolbarIconId());
	}

	/**
	 * Deselects the stored icon before storing and selecting the clicked one.
	 */
	private void setToolbarIconSelected(View clickedToolbarIcon) {
		mSelectedIconView.setSelected(false);
		mSelectedIconView = clickedToolbarIcon;
		mSelectedIconView.setSelected(true);
	}

	private void initPaymentIcon(View view) {
		mPaymentIcon = view.findViewById(R.id.toolbar_button_payment);
	}

	private void initSharing(View view) {
		// The header view is the sharing container holding the email and Facebook buttons, each
		// shown per Branding flag; the container itself is visible only in SHARING mode.
		mSharingContainer = (RelativeLayout) view.findViewById(R.id.reader_toolbar_header);
		setVisibility(mSharingContainer.findViewById(R.id.sharing_fragment_email_button), Branding.getVisibilityForBoolean("sharing_email_enabled"));
        setVisibility(mSharingContainer.findViewById(R.id.sharing_fragment_facebook_button), Branding.getVisibilityForBoolean("sharing_facebook_enabled"));
		mSharingContainer.setVisibility(mSelectedAdapterType == ToolbarAdapterType.SHARING ? View.VISIBLE : View.GONE);
	}

	private void applyBrandingSettings(View view) {
		// Branding flags decide which toolbar buttons are shown at all; getVisibilityForBoolean
		// yields the View visibility constant for each flag.
		setVisibility(view.findViewById(R.id.toolbar_button_bookmark), Branding.getVisibilityForBoolean("bookmarks_enabled"));
		setVisibility(view.findViewById(R.id.toolbar_button_help), Branding.getVisibilityForBoolean("help_enabled"));
		setVisibility(view.findViewById(R.id.toolbar_button_share), Branding.getVisibilityForBoolean("sharing_enabled"));
		setVisibility(view.findViewById(R.id.toolbar_button_image), Branding.getVisibilityForBoolean("reader_image_gallery_enabled"));
		setVisibility(view.findViewById(R.id.toolbar_button_search), Branding.getVisibilityForBoolean("search_enabled"));
	}

	private void setVisibility(View view, int visibility) {
		view.setVisibility(visibility);
	}

	private void showProgressCircle() {
		// Hides the empty text first so a loading list doesn't show an old empty message next to
		// the spinner.
		hideEmptyTextView();
		mProgressCircle.show();
	}

	/**
	 * Each toolbar click handler follows the same order: select the icon, swap the adapter, then
	 * set search input, sharing and preview footer for the new mode; only search skips the
	 * FlurryHelper log.
	 */
	@Subscribe
	public void onClickToolbarSearch(OnClickToolbarSearchEvent event) {
		setToolbarIconSelected(event.mView);
		initToolbarAdapter(ToolbarAdapterType.SEARCH);
		showSearchInput();
		hideSharing();
		handleRemovePreviewFooter();
	}

	private void showSearchInput() {
		mSearchInputContainer.setVisibility(View.VISIBLE);
		// Focus comes first so the keyboard opens on the search field.
		mSearchInput.requestFocus();
		UiUtils.showKeyBoard(mContext, mSearchInput);
	}

	@Subscribe
	public void onClickToolbarBookmarks(OnClickToolbarBookmarksEvent event) {
		setToolbarIconSelected(event.mView);
		initToolbarAdapter(ToolbarAdapterType.BOOKMARK);
		hideSearchInput();
		hideSharing();
		handleRemovePreviewFooter();
		FlurryHelper.logReaderEvent("reader_show_bookmarks", mEdition);
	}

	private void hideSearchInput() {
		mSearchInputContainer.setVisibility(View.GONE);
	}

	@Subscribe
	public void onClickToolbarPages(OnClickToolbarPagesEvent event) {
		setToolbarIconSelected(event.mView);
		initToolbarAdapter(ToolbarAdapterType.PAGE);
		hideSearchInput();
		hideSharing();
		// Only the pages list carries the preview footer; handleAddPreviewFooter checks for PAGE,
		// which initToolbarAdapter has just set.
		handleAddPreviewFooter();
		FlurryHelper.logReaderEvent("reader_show_pages", mEdition);
	}

	@Subscribe
	public void onClickToolbarImageGallery(OnClickToolbarImageGalleryEvent event) {
		setToolbarIconSelected(event.mView);
		initToolbarAdapter(ToolbarAdapterType.IMAGE);
		hideSearchInput();
		hideSharing();
		handleRemovePreviewFooter();
		FlurryHelper.logReaderEvent("reader_show_image_gallery", mEdition);
	}

	@Subscribe
	public void onClickToolbarSharing(OnClickToolbarSharingEvent event) {
		setToolbarIconSelected(event.mView);
		initToolbarAdapter(ToolbarAdapterType.SHARING);
		showSharing();
		hideSearchInput();
		handleRemovePreviewFooter();
		FlurryHelper.logReaderEvent("reader_show_sharing", mEdition);
	}

	@Subscribe
	public void onClickFacebookSharing(FacebookShareEvent event) {
		trySendFacebookShareIntent();
	}
	
    /**
     * A FacebookException from postOnFacebookWall is shown as a not-installed toast; the
     * FlurryHelper event is logged only when posting returns normally.
     */
    private void trySendFacebookShareIntent() {
        try {
            postOnFacebookWall(mCover.mTitle);
            FlurryHelper.logEvent("share_facebook", "reader");
        }
        catch (FacebookException e) {
            toastLong(R.string.toast_facebook_not_installed);
        }
    }

	private void hideSharing() {
		mSharingContainer.setVisibility(View.GONE);
	}

	private void showSharing() {
		mSharingContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClickSearchItem(AdapterView<?> adapterView, View view, int position, long id) {
		// The tapped result is read from the list's adapter and posted on the bus.
		SearchResult searchResult = (SearchResult) adapterView.getAdapter().getItem(position);
		EventBusProvider.getInstance().post(new ToolbarSearchResultClickedEvent(searchResult));
	}

	@Override
	public void onClickImageItem(AdapterView<?> adapterView, View view, int position, long id) {
		// The row id goes straight to the gallery activity; the page jump event is posted
		// afterwards.
		ActivityLauncher.launchImageGalleryActivity(mContext, id);
		tryPostImageItemClickEvent(position);
	}

	/**
	 * Failures such as a widget whose page can't be found are logged and swallowed, so the gallery
	 * still opens.
	 */
	private void tryPostImageItemClickEvent(int position) {
		try {
			postImageItemClickEvent(position);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, ":: tryPostImageItemClickEvent ::", e);
		}
	}

	private void postImageItemClickEvent(int position) throws PageNotFoundException {
		Widget widget = (Widget) mListView.getAdapter().getItem(position);
		EventBusProvider.getInstance().post(new ToolbarImageItemClickEvent(widget.getPageIndex()));
		// Logs the image opening with "navigation" as its source.
		FlurryHelper.logOpenImageEvent("navigation", mEdition, widget.mId);
	}

	@Override
	public void onClickBookmarkItem(AdapterView<?> adapterView, View view, int position, long id) {
		ListAdapter adapter = mListView.getAdapter();

		if (adapter instanceof ToolbarBookmarkAdapter) {
			ToolbarBookmarkAdapter bookmarksAdapter = (ToolbarBookmarkAdapter) adapter;

			// In delete mode a tap removes the bookmark; otherwise it jumps to the bookmarked
			// page.
			if (bookmarksAdapter.isInDeleteMode())
				tryDeleteBookmark(position, bookmarksAdapter);
			else
				tryGoToPage(position, bookmarksAdapter);
		}
	}

	private void tryDeleteBookmark(int position, ToolbarBookmarkAdapter bookmarksAdapter) {
		try {
			deleteBookmark(position, bookmarksAdapter);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryDeleteBookmark ::", e);
		}
	}

	/**
	 * Removes the row from the database, then checks emptiness against the adapter's current
	 * contents and announces the deletion on the bus.
	 */
	private void deleteBookmark(int position, ToolbarBookmarkAdapter bookmarksAdapter) throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
		Bookmark bookmark = bookmarksAdapter.getItem(position);
		DatabaseHelper.deleteBookmark(bookmark);
		showNoBookmarksTextIfNeeded();
		EventBusProvider.getInstance().post(new BookmarkDeletedEvent());
	}

	private void showNoBookmarksTextIfNeeded() {
		if (mListAdapter instanceof ToolbarBookmarkAdapter && mListAdapter.isEmpty())
			showEmptyText(R.string.no_bookmarks_set_reader);
	}

	/**
	 * A page index that can't be resolved is taken as a page beyond the preview; in a preview it
	 * leads to the payment page, otherwise the tap does nothing.
	 */
	private void tryGoToPage(int position, ToolbarBookmarkAdapter bookmarksAdapter) {
		try {
			goToPage(position, bookmarksAdapter);
		} catch (PageNotFoundException e) {
			goToPaymentPageIfPreview();
		}
	}

	private void goToPage(int position, ToolbarBookmarkAdapter bookmarksAdapter) throws PageNotFoundException {
		int pageIndex = bookmarksAdapter.getPageIndex(position);
		EventBusProvider.getInstance().post(new ToolbarBookmarkItemClickEvent(pageIndex));
	}

	private void goToPaymentPageIfPreview() {
		if (isPreview()) {
			// The payment page follows the last page, so its index is the edition's page count.
			int pageIndex = mEdition.getPagesCount();
			// A preview holding 4 pages (indices 0 to 3) posts index 4, one past the last page.
			EventBusProvider.getInstance().post(new ToolbarBookmarkItemClickEvent(pageIndex));
		}
	}

	@Subscribe
	public void onEditionParsed(EditionParsedEvent event) {
		handleResponseFromDownloadManager(event.mEdition);
	}

	/**
	 * Shared by the parse and did-not-change events: store the edition, refresh the list that
	 * depends on it, then set payment icon and footer, both of which read isPreview.
	 */
	private void handleResponseFromDownloadManager(Edition edition) {
		mEdition = edition;
		handleRefreshListItems();
		handlePaymentIconVisibility();
		handleInitPreviewFooterView();
	}

	/**
	 * Bookmark, search and sharing lists don't depend on the edition and are left untouched.
	 */
	private void handleRefreshListItems() {
		if (mListAdapter instanceof ToolbarPageAdapter)
			refreshPagesFromEdition();
		else if (mListAdapter instanceof ToolbarImageAdapter)
			refreshImagesFromDb();
	}

	private void refreshPagesFromEdition() {
		List<Page> pages = mEdition.getPages();
		((ToolbarPageAdapter)mListAdapter).setItems(pages);
		dismissProgressCircle();
	}

	private void handlePaymentIconVisibility() {
		// The payment icon is shown only for a preview edition with in-app purchase enabled in
		// Branding.
		if (isPreview() && Branding.isInAppPurchaseEnabled())
			mPaymentIcon.setVisibility(View.VISIBLE);
		else
			mPaymentIcon.setVisibility(View.GONE);
	}

	private void handleInitPreviewFooterView() {
		// Built once; later editions reuse the existing footer, so its page count text is not
		// recomputed.
		if (isPreview() && mPreviewFooterView == null)
			initPreviewFooterView();
	}

	private void initPreviewFooterView() {
		mPreviewFooterView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.preview_footer_layout, null);
		TextView previewFooterText = (TextView) mPreviewFooterView.findViewById(R.id.preview_footer_text);
		// Counts pages missing from the preview: mNumberOfPages minus the pages present, so 40
		// total with 6 present gives "34"; an empty string when no edition is set.
		String pagesCount = String.valueOf(mEdition == null ? "" : mEdition.mNumberOfPages - mEdition.getPagesCount());
		handleSetPreviewFooterText(previewFooterText, pagesCount);
		handleAddPreviewFooter();
	}

	private void handleSetPreviewFooterText(TextView previewFooterText, String pagesCount) {
		// getString needs the fragment attached; when detached the footer keeps the text from its
		// layout.
		if (isAdded()) {
			// The count is formatted into the sentence and then set bold within it.
			String previewText = getString(R.string.preview_footer_text, pagesCount);
			previewFooterText.setText(previewText);
			UiUtils.setTextBold(previewFooterText, pagesCount);
		}
	}

	private void handleAddPreviewFooter() {
		// Adds the footer only for a preview, once built, and only while the pages list is active.
		if (isPreview() && mPreviewFooterView != null && mSelectedAdapterType == ToolbarAdapterType.PAGE) {
			mListView.addFooterView(mPreviewFooterView);
			// Setting the adapter again makes the ListView rebuild its adapter wrapper with the
			// new footer list.
			mListView.setAdapter(mListAdapter);
		}
	}

	private void handleRemovePreviewFooter() {
		if (mPreviewFooterView != null) {
			// removeFooterView returns false and changes nothing when the footer isn't attached,
			// so every non-page mode switch can call this.
			mListView.removeFooterView(mPreviewFooterView);
			mListView.setAdapter(mListAdapter);
		}
	}

	private boolean isPreview() {
		// Without an edition nothing counts as a preview, so footer and payment icon stay off.
		return mEdition != null && mEdition.mIsPreview;
	}

	@Subscribe
	public void onEditionDidNotChange(EditionDidNotChangeEvent event) {
		handleResponseFromDownloadManager(event.mEdition);
	}

	@Subscribe
	public void onWidgetDownloaded(WidgetDownloadedEvent event) {
		tryHandleDownloadedWidget(event);
	}

	private void tryHandleDownloadedWidget(WidgetDownloadedEvent event) {
		try {
			handleDownloadedWidget(event);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, ":: tryHandleDownloadedWidget ::", e);
		}
	}

	private void handleDownloadedWidget(WidgetDownloadedEvent event) throws EditionNotFoundException, PageNotFoundException {
		// Widget events for other editions, or while images aren't shown, are ignored.
		if (mListAdapter instanceof ToolbarImageAdapter && event.getEditionId() == mCover.mEditionId)
			handleRefreshVisibleImages(event);
	}

	private void handleRefreshVisibleImages(WidgetDownloadedEvent event) {
		// An image list still empty, e.g. after a load skipped during an edition update, is
		// reloaded in full; otherwise only the visible rows, from the first visible position over
		// the child count, are refreshed.
		if (mListAdapter.isEmpty())
			refreshImagesFromDb();
		else
			((ToolbarImageAdapter)mListAdapter).refreshVisibleImages(event.getWidgetId(), mListView.getFirstVisiblePosition(), mListView.getChildCount());
	}

	@Subscribe
	public void onPageThumbnailCreated(PageThumbnailCreatedEvent event) {
		tryHandleRefreshVisiblePages(event);
	}

	private void tryHandleRefreshVisiblePages(PageThumbnailCreatedEvent event) {
		try {
			handleRefreshVisiblePages(event);
		}
		catch (Exception e) {
			// Logs only the exception message, without the stack trace.
			Log.e(LOG_TAG, ":: tryHandleRefreshVisiblePages ::" + e.getMessage());
		}
	}

	private void handleRefreshVisiblePages(PageThumbnailCreatedEvent event) throws EditionNotFoundException, PageNotFoundException {
		// Refreshes only the visible page rows, and only for this cover's edition while the pages
		// list is shown.
		if (mListAdapter instanceof ToolbarPageAdapter && event.getEditionId() == mCover.mEditionId)
			((ToolbarPageAdapter) mListAdapter).refreshVisiblePageThumbnails(event.getPageId(), mListView.getFirstVisiblePosition(), mListView.getChildCount());
	}

	@Subscribe
	public void onPageSelected(PageSelectedEvent event) {
		// Keeps the highlighted row in line with the reader's page; other lists ignore the event.
		if (mListAdapter instanceof ToolbarPageAdapter)
			((ToolbarPageAdapter)mListAdapter).trySelectPageIndex(event.mPageIndex);
	}

	@Subscribe
	public void onScrollToPage(ScrollToPageEvent event) {
		scrollToSelectedPageIfNeeded();
	}

	private void scrollToSelectedPageIfNeeded() {
		if (mListAdapter instanceof ToolbarPageAdapter)
			mListView.smoothScrollToPositionFromTop(((ToolbarPageAdapter)mListAdapter).getSelectedPagePosition(), 0, 500);
	}

	/**
	 * Public way to hand over the edition; unlike handleResponseFromDownloadManager it sets only
	 * footer and payment icon and refreshes no list.
	 */
	public void initRestWithEdition(Edition edition) {
		mEdition = edition;
		handleInitPreviewFooterView();
		handlePaymentIconVisibility();
	}

	/**
	 * Long presses on search results and images do nothing.
	 */
	@Override
	public void onLongClickSearchItem(AdapterView<?> adapterView, View view, int position, long id) {

	}

	@Override
	public void onLongClickImageItem(AdapterView<?> adapterView, View view, int position, long id) {

	}

	@Override
	public void onLongClickBookmarkItem(AdapterView<?> adapterView, View view, int position, long id) {
		ListAdapter bookmarkAdapter = mListView.getAdapter();

		// Delete mode is toggled only while bookmarks are shown and Branding enables deletion
		// mode.
		if (bookmarkAdapter instanceof ToolbarBookmarkAdapter && Branding.getBoolean("deletion_mode_enabled"))
			toggleDeleteMode((ToolbarBookmarkAdapter)bookmarkAdapter);
	}

	private void toggleDeleteMode(ToolbarBookmarkAdapter bookmarksAdapter) {
		// notifyDataSetChanged redraws the rows in the new mode.
		bookmarksAdapter.setDeleteMode(!bookmarksAdapter.isInDeleteMode());
		bookmarksAdapter.notifyDataSetChanged();
	}

	public void disableDeleteModeIfNeeded() {
		// Null-checked so it can be called before the views exist or in the no-cover layout, where
		// mListView stays null.
		if (mListView != null) {

			ListAdapter adapter = mListView.getAdapter();

			if (adapter instanceof ToolbarBookmarkAdapter)
				disableDeleteMode((ToolbarBookmarkAdapter)adapter);
		}
	}

	private void disableDeleteMode(ToolbarBookmarkAdapter bookmarksAdapter) {
		bookmarksAdapter.setDeleteMode(false);
		bookmarksAdapter.notifyDataSetChanged();
	}

	@Subscribe
	public void onEditionUpdated(EditionUpdatedEvent event) {
		ListAdapter adapter = mListView.getAdapter();

		// Reloads the image list from the database when its edition was updated; other lists
		// ignore the event.
		if (adapter instanceof ToolbarImageAdapter && mCover.mEditionId == event.mEditionId)
			refreshImagesFromDb();
	}

}
