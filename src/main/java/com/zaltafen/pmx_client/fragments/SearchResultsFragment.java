/*
 * Shows the results of a text search in a sticky-header list and opens the matching edition when a
 * row is tapped. A search phrase arrives through the fragment arguments or through handleSearch. A
 * search runs once the fragment is added and the phrase is not empty. It is either filtered by the
 * filter overlay's state or limited to the selected category. SearchHelper starts the search, and
 * the outcome comes back as bus events: SearchFinishedEvent fills the adapter, SearchFailedEvent
 * shows a toast, and both close the progress dialog opened before the search.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.SearchResultsListAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.database.SearchHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.FilteredSearchPhrase;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.DoFilteredSearchEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ResetFilterEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SearchFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SearchFinishedEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchResultsFragment extends BaseFragment implements OnItemClickListener {

    // #################### Constants ####################
    private final static String LOG_TAG = SearchResultsFragment.class.getSimpleName();

    /**
     * Key under which the factory stores the phrase in the arguments bundle and under which
     * initArguments reads it back.
     */
    private final static String BUNDLE_KEY_SEARCH_PHRASE = "bundle_key_search_phrase";

    // #################### Variables ####################
    private StickyListHeadersListView mListView;
    private SearchResultsListAdapter mListAdapter;

    /**
     * Stays null until the first SearchFinishedEvent arrives. It is the same list handed to the
     * adapter, so a row position indexes it directly.
     */
    private List<SearchResult> mSearchResults;

    /**
     * Set from the arguments in onCreate or by handleSearch. An empty or null value keeps
     * isAbleToSearch false, so no search starts.
     */
    private String mSearchPhrase;

    // #################### Initialization ####################
    public static SearchResultsFragment instantiateWithSearchPhrase(Context context, String phrase) {
        // Fragment.instantiate creates the instance by class name, and the phrase goes into the
        // arguments rather than a field, so it is still there when the framework recreates the
        // fragment.
        SearchResultsFragment searchFragment = (SearchResultsFragment) SearchResultsFragment.instantiate(
                context, SearchResultsFragment.class.getName());
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_SEARCH_PHRASE, phrase);
        searchFragment.setArguments(args);
        return searchFragment;
    }

    // #################### LifeCycle methods ####################
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onActivityCreated, which uses mSearchPhrase to start the first search.
        initArguments();
    }

    private void initArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            mSearchPhrase = arguments.getString(BUNDLE_KEY_SEARCH_PHRASE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_results_fragment, container, false);
        if (v != null) {
            initViews(v);
        }
        return v;
    }

    protected void initViews(View view) {
        initListView(view);
    }

    private void initListView(View view) {
        mListView = (StickyListHeadersListView) view.findViewById(R.id.search_results_list);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The adapter is created here, after onCreateView has set mListView, and it must exist
        // before any search result event reaches onSearchFinished.
        initListAdapter();
        
        // Picks up a phrase from the arguments or one stored by an earlier handleSearch call made
        // while the fragment was not yet added.
        handleDoSearchIfAble();
    }

    private void initListAdapter() {
        mListAdapter = new SearchResultsListAdapter(mListView, new ArrayList<SearchResult>());
        mListView.setAdapter(mListAdapter);
    }

    // #################### Callbacks ####################
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads from mSearchResults rather than the adapter; both refer to the list set in
        // onSearchFinished.
        SearchResult searchResult = mSearchResults.get(position);
        tryOpenEdition(searchResult);
        // Runs after the activity launch, checking on disk at click time whether the edition
        // exists yet.
        handleLogFlurryEvent(searchResult);
    }

    private void tryOpenEdition(SearchResult searchResult) {
        try {
            openEdition(searchResult);
        } catch (CoverNotFoundException e) {
            // A missing cover is only logged, so the tap has no visible effect, but the analytics
            // event below still runs.
            Log.e(LOG_TAG, ":: tryOpenEdition ::" + e, e);
        }
    }

    private void openEdition(SearchResult searchResult) throws CoverNotFoundException {
        Cover cover = DatabaseHelper.getCover(searchResult.mEditionId);
        ActivityLauncher.launchArticleActivityBySearch(mContext, cover, searchResult);
    }

    private void handleLogFlurryEvent(SearchResult searchResult) {
        String pathToEdition = FileHelper.getPathToEdition(searchResult.mEditionId);
        boolean isEditionDownloaded = FileHelper.isExisting(pathToEdition);
        
        // The event is logged only when nothing exists at the edition's path on disk; taps on
        // already stored editions log nothing.
        if (!isEditionDownloaded) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("editionId", FlurryHelper.getEditionIdStringValue(searchResult.mEditionTitle,
                    searchResult.mEditionId));
            FlurryHelper.logEvent("search_result_started_download", params);
        }
    }

    // #################### Own methods ####################
    public void handleSearch(String searchPhrase) {
        // The phrase is stored even when the search can't run yet. If the fragment is not added,
        // onActivityCreated later runs the search with it.
        mSearchPhrase = searchPhrase;
        handleDoSearchIfAble();
    }

    private void handleDoSearchIfAble() {
        if (isAbleToSearch()) {
            handleDoSearch();
        } 
    }

    // #################### Own methods ####################
    private boolean isAbleToSearch() {
        // isAdded guards the progress dialog and toasts; TextUtils.isEmpty covers both null and
        // "".
        return isAdded() && !TextUtils.isEmpty(mSearchPhrase);
    }

    private void handleDoSearch() {
        showProgressDialog();
        doSearch();
        // The offline toast does not cancel the search; the search has already been started and
        // its events still close the dialog.
        showToastIfNoNetwork();
    }

    private void doSearch() {
        // The choice depends on static filter state held by FilterOverlayFragment, not on anything
        // stored in this fragment.
        if (FilterOverlayFragment.isFilterApplied()) {
            doFilteredSearch();
        } else {
            doUnfilteredSearch();
        }
    }
    
    // #################### Own methods ####################
    private void doFilteredSearch() {
        FilteredSearchPhrase filteredSearchPhrase = createFilteredSearchPhrase();
        doFilteredSearch(filteredSearchPhrase);
    }

    private FilteredSearchPhrase createFilteredSearchPhrase() {
        FilteredSearchPhrase filteredSearchPhrase =
                new FilteredSearchPhrase(mSearchPhrase, PreferencesHelper.getSelectedCategoryId());

        filteredSearchPhrase.setDateFrom(FilterOverlayFragment.getDateFromFromInstanceState());
        filteredSearchPhrase.setDateTo(FilterOverlayFragment.getDateToFromInstanceState());
        
        return filteredSearchPhrase;
    }

    private void doFilteredSearch(FilteredSearchPhrase filteredSearchPhrase) {
        SearchHelper searchHelper = new SearchHelper();
        searchHelper.doFilteredSearch(filteredSearchPhrase);
    }

    // #################### Own methods ####################
    private void doUnfilteredSearch() {
        SearchHelper searchHelper = new SearchHelper();
        searchHelper.doSearchInEditionsOfCategory(PreferencesHelper.getSelectedCategoryId(), mSearchPhrase);
    }

    // #################### Event handling ####################
    @Subscribe
    public void onSearchFinished(SearchFinishedEvent event) {
        // The list reference is replaced rather than copied, so onItemClick and the adapter read
        // the same items.
        mSearchResults = event.mSearchResults;
        mListAdapter.setSearchResults(mSearchResults);
        // Forces existing rows to redraw with the new data.
        mListView.invalidateViews();
        scrollToTop();
        dismissProgressDialog();
    }

    @Subscribe
    public void onSearchFailed(SearchFailedEvent event) {
        // Every failure is reported with the timeout message; the event's contents are not read.
        toastLong(R.string.toast_search_timeout);
        dismissProgressDialog();
    }
    
    private void scrollToTop() {
        // Selection is only moved when the adapter has rows, so an empty result leaves the list
        // untouched.
        if (mListAdapter.getCount() > 0) {
            mListView.setSelection(0);
        }
    }

    // #################### Network ####################
    private void showToastIfNoNetwork() {
        if (NetworkHelper.isNetworkAvailable() == false) {
            toastLong(R.string.toast_offline_search);
        }
    }

    // #################### LifeCycle methods ####################
    @Override
    public void onResume() {
        super.onResume();
        // Registration is tied to onResume and onPause, so the @Subscribe handlers are meant to
        // receive events only while the fragment is in the foreground.
        tryRegisterEventBus();
    }

    @Override
    public void onPause() {
        super.onPause();
        tryUnregisterEventBus();
    }

    // #################### Observed Events ####################
    @Subscribe
    public void onDoFilteredSearch(DoFilteredSearchEvent event) {
        showProgressDialog();
        // Uses the phrase carried by the event instead of building one from mSearchPhrase. Like
        // onFilterResetted, it skips isAbleToSearch and the offline toast.
        doFilteredSearch(event.mFilteredSearchPhrase);
    }

    @Subscribe
    public void onFilterResetted(ResetFilterEvent event) {
        showProgressDialog();
        // Reruns the current phrase without filters, limited to the selected category.
        doUnfilteredSearch();
    }

}
