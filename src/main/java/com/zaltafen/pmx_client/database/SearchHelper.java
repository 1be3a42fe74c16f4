/*
 * Searches the text widgets of stored editions for a phrase, and for category or filtered searches
 * can ask the server instead. Every entry point first resets the shared phrase and result lists,
 * then either queries the local database or sends a JSON request whose response is parsed on a
 * background task. Local queries load matching text widgets into a shared list, then turn them
 * into search results with cover details from the database. Category and filtered searches return
 * nothing directly and post their results as SearchFinishedEvent on the event bus, with
 * SearchFailedEvent when a server request fails. One instance holds per-search state, so
 * overlapping searches on the same instance share the same lists.
 */
package com.zaltafen.pmx_client.database;

import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.zaltafen.pmx_client.callables.persistence.PersistNextCoversCallable;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.models.search.FilteredSearchPhrase;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.SearchFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SearchFinishedEvent;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SearchHelper {

    private static final String LOG_TAG = SearchHelper.class.getSimpleName();
    public static final int MIN_SEARCH_PHRASE_LENGTH = 2;

    /**
     * Phrase of the current search, as typed and without wildcards; it is copied into every result
     * and used for the case-insensitive text check.
     */
    private String mSearchPhrase = "";
    /**
     * Widgets returned by the last database query; each query replaces the list, and positions in
     * it become result ids.
     */
    private List<Widget> mTextWidgets = new ArrayList<>();
    /**
     * Results collected from mTextWidgets; it is only cleared by initSearchHelper, so each search
     * must start with that call.
     */
    private List<SearchResult> mSearchResults = new ArrayList<>();

    // -- Get search results of Edition --- //

    public List<SearchResult> getSearchResultsOfEdition(final long editionId, final String searchPhrase) {
        List<SearchResult> result;
        try {
            initSearchHelper(searchPhrase);
            result = querySearchInSingleEdition(editionId);
        } catch (SQLException exception) {
            Log.e(LOG_TAG, ":: getSearchResultsOfEdition ::" + exception, exception);
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Must run before any query, because the parse step appends to mSearchResults and reads
     * mSearchPhrase.
     */
    private void initSearchHelper(final String searchPhrase) {
        mSearchPhrase = searchPhrase;
        mSearchResults.clear();
        mTextWidgets.clear();
    }

    /**
     * Builds a subquery of the page ids in the edition, then selects text widgets on those pages
     * whose raw content matches the LIKE pattern, ordered by page.
     */
    private List<SearchResult> querySearchInSingleEdition(final long editionId) throws SQLException {
        final String searchPhrase = prepareSearchPhrase();
        final QueryBuilder<Page, Integer> pagesQueryBuilder = DatabaseAdapter.getInstance().getPagesDao().queryBuilder();
        final QueryBuilder<Widget, Integer> widgetsQueryBuilder = DatabaseAdapter.getInstance().getWidgetsDao().queryBuilder();

        pagesQueryBuilder.selectColumns("id");
        pagesQueryBuilder.where().eq("edition_id", editionId);

        Where<Widget, Integer> widgetsWhere = widgetsQueryBuilder.where();
        widgetsWhere.and(widgetsWhere.in("page_id", pagesQueryBuilder),
                widgetsWhere.eq("type", "text"),
                widgetsWhere.like("content", searchPhrase));

        widgetsQueryBuilder.orderBy("page_id", true);
        mTextWidgets = widgetsQueryBuilder.query();

        return parseTextWidgetsToSearchResults();
    }

    /**
     * Wraps the phrase for a contains-style LIKE match; for example "tax" becomes "%tax%".
     */
    private String prepareSearchPhrase() {
        return "%" + mSearchPhrase + "%";
    }

    /**
     * The loop index is the widget's position in mTextWidgets and becomes the result id; results
     * are sorted ascending by that id before they are returned.
     */
    private List<SearchResult> parseTextWidgetsToSearchResults() {
        for (int id = 0; id < mTextWidgets.size(); id++) {
            tryAddSearchResult(id);
        }

        return Utils.sortById(mSearchResults, true);
    }

    /**
     * A failure for one widget is logged and skipped, so ids can have gaps; with three widgets
     * where the second has no cover, the results have ids 0 and 2.
     */
    private void tryAddSearchResult(final int id) {
        try {
            addSearchResult(id);
        } catch (Exception exception) {
            Log.e(LOG_TAG, ":: tryAddSearchResult ::" + exception, exception);
        }
    }

    private void addSearchResult(final int id) throws CoverNotFoundException, EditionNotFoundException, PageNotFoundException {
        final Widget textWidget = mTextWidgets.get(id);
        // Html.fromHtml drops the markup and resolves entities, so the later check and the stored
        // article text see plain text only.
        final String contentHTMLParsedToString = Html.fromHtml(textWidget.mContent).toString();
        // Tabs and newlines become spaces, so words split by a line break stay apart.
        final String articleText = contentHTMLParsedToString.replaceAll("\t", " ").replaceAll("\n", " ");

        // The database LIKE ran on raw HTML, so this second check on plain text drops widgets that
        // matched only inside tags or attributes, such as a phrase "class" matching a class
        // attribute.
        if (isSearchPhraseContained(articleText)) {
            SearchResult searchResult = createSearchResult(id, textWidget);
            searchResult.mArticleText = articleText;
            searchResult.mPagePosition = textWidget.getPagePosition();
            searchResult.mPageId = textWidget.getPageId();
            searchResult.mPageIndex = textWidget.getPageIndex();
            mSearchResults.add(searchResult);
        }
    }

    private boolean isSearchPhraseContained(final String articleText) {
        // Empty text never matches; both sides are lowercased, so "Tax" in the text matches a
        // phrase "tax".
        return !TextUtils.isEmpty(articleText) && articleText.toLowerCase().contains(mSearchPhrase.toLowerCase());
    }

    private SearchResult createSearchResult(final int id, Widget textWidget) throws CoverNotFoundException, EditionNotFoundException, PageNotFoundException {
        final long editionId = textWidget.getEditionId();
        SearchResult searchResult = new SearchResult(id, editionId);
        searchResult.mSearchPhrase = mSearchPhrase;
        searchResult.mTextWidgetId = textWidget.mId;
        searchResult.mPageId = textWidget.getPageId();
        addCoverInfoToSearchResult(textWidget, searchResult);

        return searchResult;
    }

    /**
     * A missing cover, edition or page throws here, and tryAddSearchResult then leaves that widget
     * out.
     */
    private void addCoverInfoToSearchResult(Widget textWidget, SearchResult searchResult) throws CoverNotFoundException, EditionNotFoundException, PageNotFoundException {
        final Cover cover = DatabaseHelper.getCover(textWidget.getEditionId());
        searchResult.mEditionTitle = cover.mTitle;
        searchResult.mEditionPublishedAt = cover.mPublishedAt;
        searchResult.mCoverImageUrl = cover.mImageUrl;
    }

    // -- Search in editions of category -- //

    public void doSearchInEditionsOfCategory(final long categoryId, final String searchPhrase) {
        initSearchHelper(searchPhrase);

        if (NetworkHelper.isNetworkAvailable() && PreferencesHelper.isOnlineSearchEnabled()) {
            handleDoSearchInEditionsOfCategoryAtServer(categoryId, searchPhrase);

        } else {
            doSearchInEditionsOfCategoryOnDiskAsync(categoryId, searchPhrase);
        }
    }

    // A category id of 0 stands for all editions
    private void handleDoSearchInEditionsOfCategoryAtServer(final long categoryId, final String searchPhrase) {
        if (categoryId == Category.CATEGORY_ID_ALL) {
            searchInAllEditionsAtServer(searchPhrase);

        } else {
            doSearchInEditionsOfCategoryAtServer(categoryId, searchPhrase);
        }
    }

    /**
     * If the server API is not initialized, the user gets a toast and the progress dialog is
     * dismissed, with no event posted and no database search.
     */
    private void searchInAllEditionsAtServer(final String searchPhrase) {
        final String searchPhraseJson = GsonHelper.parseSearchPhraseToJson(searchPhrase);

        try {
            sendSearchRequestForAllEditions(searchPhrase, searchPhraseJson);

        } catch (ApiNotInitializedException exception) {
            Toaster.toastLong(exception.getMessage());
            ProgressDialogHelper.dismiss();
        }
    }

    private void sendSearchRequestForAllEditions(final String searchPhrase, final String searchPhraseJson) throws ApiNotInitializedException {
        ServerHelper.sendSearchRequest(searchPhraseJson, new RequestListener<Reader>() {
            @Override
            public void onResponse(final Reader responseReader, int responseCode) {
                handleSearchResultAsync(responseReader);
            }

            @Override
            public void onResponseFailed(final Exception exception) {
                Log.e(LOG_TAG, ":: onResponseFailed :: search failed with phrase: " + searchPhrase, exception);
                invokeSearchFailed();
                doSearchInEditionsOfCategoryOnDiskAsync(Category.CATEGORY_ID_ALL, searchPhrase);
            }
        });
    }

    /**
     * Parsing and saving the response run in doInBackground off the main thread; onPostExecute
     * runs on the main thread and posts the results.
     */
    private void handleSearchResultAsync(final Reader responseReader) {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, List<SearchResult>>() {
            @Override
            protected List<SearchResult> doInBackground(Void... voids) {
                return tryGetSearchResultsFromResponse(responseReader);
            }

            @Override
            protected void onPostExecute(List<SearchResult> result) {
                super.onPostExecute(result);
                invokeSearchFinished(result);
            }
        });
    }

    /**
     * Any parse or save error gives an empty list, which is still posted as a finished search
     * rather than a failure.
     */
    private List<SearchResult> tryGetSearchResultsFromResponse(Reader responseReader) {
        List<SearchResult> result;
        try {
            result = getSearchResultsFromResponse(responseReader);
        } catch (Exception exception) {
            Log.e(LOG_TAG, ":: getSearchResultsFromResponseIfPossible ::", exception);
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Covers are saved to the database before the results are built; the results themselves come
     * from the parsed covers, not from a new query.
     */
    private List<SearchResult> getSearchResultsFromResponse(Reader responseReader) throws Exception {
        final CoversContainer coversContainer = GsonHelper.parseCoversContainerFromReader(responseReader);
        final List<Cover> covers = coversContainer.getCovers();
        persistCovers(covers);
        return getSearchResultsFromCovers(covers);
    }

    private void persistCovers(List<Cover> covers) throws Exception {
        // Calls call() directly, so saving runs on the current background thread rather than being
        // queued elsewhere.
        new PersistNextCoversCallable(covers).call();
    }

    private List<SearchResult> getSearchResultsFromCovers(List<Cover> covers) {
        List<SearchResult> result = new ArrayList<>();

        for (Cover cover : covers) {
            result.addAll(getSearchResultsFromCover(cover));
        }

        return result;
    }

    /**
     * Fills each server result with edition and cover data from its cover; ids restart at 0 for
     * each cover, so two covers with 2 and 3 results give ids 0, 1, 0, 1, 2.
     */
    private List<SearchResult> getSearchResultsFromCover(Cover cover) {
        List<SearchResult> result = new ArrayList<>();

        final List<SearchResult> searchResults = cover.getSearchResults();
        for (int i = 0; i < searchResults.size(); i++) {
            SearchResult searchResult = searchResults.get(i);
            searchResult.mEditionId = cover.mEditionId;
            searchResult.mId = i;
            searchResult.mSearchPhrase = mSearchPhrase;
            searchResult.mEditionTitle = cover.mTitle;
            searchResult.mEditionPublishedAt = cover.mPublishedAt;
            searchResult.mCoverImageUrl = cover.mImageUrl;
            // The server sends a position counted from 1, turned here into an index counted from
            // 0; position 3 becomes index 2.
            searchResult.mPageIndex = searchResult.mPagePosition - 1;
            result.add(searchResult);
        }

        return result;
    }

    private void invokeSearchFinished(final List<SearchResult> searchResults) {
        EventBusProvider.getInstance().post(new SearchFinishedEvent(searchResults));
    }

    private void invokeSearchFailed() {
        EventBusProvider.getInstance().post(new SearchFailedEvent());
    }

    /**
     * Same split on the category as the online path: one category value selects all editions, any
     * other builds a filtered phrase.
     */
    private void doSearchInEditionsOfCategoryOnDiskAsync(final long categoryId, final String searchPhrase) {
        if (categoryId == Category.CATEGORY_ID_ALL) {
            doSearchInAllEditionsOnDiskAsync(searchPhrase);

        } else {
            doSearchInFilteredEditionsOnDiskAsync(new FilteredSearchPhrase(searchPhrase, categoryId));
        }
    }

    private void doSearchInAllEditionsOnDiskAsync(final String searchPhrase) {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, List<SearchResult>>() {
            @Override
            protected List<SearchResult> doInBackground(Void... voids) {
                return searchInAllEditionsOnDisk(searchPhrase);
            }

            @Override
            protected void onPostExecute(List<SearchResult> result) {
                super.onPostExecute(result);
                invokeSearchFinished(result);
            }
        });
    }

    /**
     * Calls initSearchHelper again on the background thread, so the shared lists are cleared right
     * before this query fills them.
     */
    private List<SearchResult> searchInAllEditionsOnDisk(final String searchPhrase) {
        List<SearchResult> result;
        try {
            initSearchHelper(searchPhrase);
            result = querySearchInAllEditions();
        } catch (SQLException exception) {
            Log.e(LOG_TAG, ":: getSearchResultsOfEdition ::" + exception, exception);
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Same widget filter as the single-edition search but with no page or edition limit, so every
     * stored text widget is checked.
     */
    private List<SearchResult> querySearchInAllEditions() throws SQLException {
        final String searchPhrase = prepareSearchPhrase();
        final QueryBuilder<Widget, Integer> widgetsQueryBuilder = DatabaseAdapter.getInstance().getWidgetsDao().queryBuilder();

        Where<Widget, Integer> widgetWhere = widgetsQueryBuilder.where();
        widgetWhere.and(widgetWhere.eq("type", "text"),
                widgetWhere.like("content", searchPhrase));

        widgetsQueryBuilder.orderBy("page_id", true);
        mTextWidgets = widgetsQueryBuilder.query();

        return parseTextWidgetsToSearchResults();
    }

    private void doSearchInFilteredEditionsOnDiskAsync(final FilteredSearchPhrase filteredSearchPhrase) {

        Utils.executeBackgroundTask(new AsyncTask<Void, Void, List<SearchResult>>() {
            @Override
            protected List<SearchResult> doInBackground(Void... voids) {
                return doSearchInFilteredEditionsOnDisk(filteredSearchPhrase);
            }

            @Override
            protected void onPostExecute(List<SearchResult> searchResults) {
                super.onPostExecute(searchResults);
                invokeSearchFinished(searchResults);
            }
        });
    }

    /**
     * A failed query gives an empty list, which the caller still posts as a finished search.
     */
    private List<SearchResult> doSearchInFilteredEditionsOnDisk(FilteredSearchPhrase filteredSearchPhrase) {
        List<SearchResult> result;
        try {
            result = queryInFilteredEditionsOnDisk(filteredSearchPhrase);
        } catch (SQLException exception) {
            Log.e(LOG_TAG, ":: doSearchInFilteredEditionsOnDisk ::", exception);
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Three nested queries: filtered covers give edition ids, those give page ids, and those limit
     * the text widgets. There is no orderBy here, so result order comes only from the id sort in
     * parseTextWidgetsToSearchResults.
     */
    private List<SearchResult> queryInFilteredEditionsOnDisk(FilteredSearchPhrase filteredSearchPhrase) throws SQLException {
        final String searchPhrase = prepareSearchPhrase();
        final QueryBuilder<Page, Integer> pagesQueryBuilder = getFilteredPagesQueryBuilder(filteredSearchPhrase);
        final QueryBuilder<Widget, Integer> widgetsQueryBuilder = DatabaseAdapter.getInstance().getWidgetsDao().queryBuilder();

        final Where<Widget, Integer> where = widgetsQueryBuilder.where();
        where.and(where.eq("type", "text"),
                where.like("content", searchPhrase),
                where.in("page_id", pagesQueryBuilder));

        mTextWidgets = widgetsQueryBuilder.query();

        return parseTextWidgetsToSearchResults();
    }

    /**
     * Selects only page ids so the builder can serve as the IN subquery of the widgets query.
     */
    private QueryBuilder<Page, Integer> getFilteredPagesQueryBuilder(FilteredSearchPhrase filteredSearchPhrase) throws SQLException {
        QueryBuilder<Page, Integer> pagesQueryBuilder = DatabaseAdapter.getInstance().getPagesDao().queryBuilder();

        pagesQueryBuilder.selectColumns("id");
        pagesQueryBuilder.where().in("edition_id", getFilteredCoversQueryBuilder(filteredSearchPhrase));
        return pagesQueryBuilder;
    }

    /**
     * Selects only edition_id so the builder can act as the IN subquery for pages; the filter
     * conditions are added by DatabaseHelper after the Where has been created.
     */
    private QueryBuilder<Cover, Integer> getFilteredCoversQueryBuilder(FilteredSearchPhrase filteredSearchPhrase) throws SQLException {
        QueryBuilder<Cover, Integer> coversQueryBuilder = DatabaseAdapter.getInstance().getCoversDao().queryBuilder();

        coversQueryBuilder.selectColumns("edition_id");
        coversQueryBuilder.where();
        DatabaseHelper.initWhereOfQueryBuilderForFilteredCovers(filteredSearchPhrase, coversQueryBuilder);
        return coversQueryBuilder;
    }

    private void doSearchInEditionsOfCategoryAtServer(final long categoryId, final String searchPhrase) {
        final FilteredSearchPhrase filteredSearchPhrase = new FilteredSearchPhrase(searchPhrase, categoryId);
        trySendFilteredSearchRequest(filteredSearchPhrase);
    }

    /**
     * An uninitialized API is handled like a failed response, falling back to the database search.
     */
    private void trySendFilteredSearchRequest(final FilteredSearchPhrase filteredSearchPhrase) {
        try {
            sendFilteredSearchRequest(filteredSearchPhrase);

        } catch (ApiNotInitializedException exception) {
            Log.e(LOG_TAG, ":: trySendFilteredSearchRequest ::", exception);
            handleFilteredSearchAtServerFailed(filteredSearchPhrase);
        }
    }

    private void sendFilteredSearchRequest(final FilteredSearchPhrase phrase) throws ApiNotInitializedException {
        final String filteredSearchJson = GsonHelper.parseFilteredSearchPhraseToJson(phrase);
        ServerHelper.sendFilteredSearchRequest(filteredSearchJson, new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader reader, int responseCode) {
                handleSearchResultAsync(reader);
            }

            @Override
            public void onResponseFailed(final Exception exception) {
                // The callback uses phrase.mPhrase rather than mSearchPhrase because it runs
                // later, when the shared field may already belong to another search.
                Log.e(LOG_TAG, ":: onResponseFailed :: search failed with phrase: " + phrase.mPhrase, exception);
                handleFilteredSearchAtServerFailed(phrase);
            }
        });
    }

    /**
     * Posts the failure, starts the asynchronous database search and then dismisses the progress
     * dialog, so the dialog closes before the database results arrive.
     */
    private void handleFilteredSearchAtServerFailed(FilteredSearchPhrase filteredSearchPhrase) {
        invokeSearchFailed();
        doSearchInFilteredEditionsOnDiskAsync(filteredSearchPhrase);
        ProgressDialogHelper.dismiss();
    }

    // ----- Filtered search ----- //

    public void doFilteredSearch(final FilteredSearchPhrase filteredSearchPhrase) {
        initSearchHelper(filteredSearchPhrase.mPhrase);

        if (NetworkHelper.isNetworkAvailable() && PreferencesHelper.isOnlineSearchEnabled()) {
            trySendFilteredSearchRequest(filteredSearchPhrase);

        } else {
            doSearchInFilteredEditionsOnDiskAsync(filteredSearchPhrase);
        }
    }
}
