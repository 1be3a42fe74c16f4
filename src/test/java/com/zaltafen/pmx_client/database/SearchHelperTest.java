/*
 * Runs the local search over two stored editions and reads the results from an event posted on the
 * app's event bus. The test registers itself before each search and unregisters afterwards. search
 * clears the last results and polls until the subscriber fills them, so each assertion sees the
 * latest search.
 */
package com.zaltafen.pmx_client.database;

import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategoryCoverRelation;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.SearchFinishedEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SearchHelperTest {

    private List<SearchResult> mResults;

    @Subscribe
    public void onSearchFinished(SearchFinishedEvent event) {
        // Null means the current search has not reported yet; the polling lambda in search waits
        // on this.
        mResults = event.mSearchResults;
    }

    @Before
    public void setUp() throws Exception {
        TestApp.restart();
        EventBusProvider.getInstance().register(this);
        // Edition 8 in category 3 has an HTML line break and a tab between its words; edition 9 is
        // in category 4.
        storeEdition(8, 3, "Garden<br>tulips\tbloom");
        storeEdition(9, 4, "More tulips");
    }

    @After
    public void tearDown() {
        EventBusProvider.getInstance().unregister(this);
    }

    /**
     * An edition of the given category with one page holding a text widget and an image widget.
     */
    private static void storeEdition(long editionId, long categoryId, String text) {
        DatabaseAdapter adapter = DatabaseAdapter.getInstance();
        Cover cover = DatabaseHelperTest.cover(editionId);
        DatabaseHelper.createOrUpdateCover(cover);
        DatabaseHelper.createOrUpdateCategoryCoverRelation(
                new CategoryCoverRelation(DatabaseHelperTest.category(categoryId), cover));
        Edition edition = new Edition(editionId);
        adapter.getEditionsDao().create(edition);
        Page page = new Page();
        // Ids are derived from the edition id so the two editions never collide; edition 8 gets
        // page 80, text widget 804 and image widget 805, from the type name lengths 4 and 5.
        page.mId = editionId * 10;
        page.mEdition = edition;
        page.mIndex = 2;
        page.mPosition = 3;
        adapter.getPagesDao().create(page);
        // Both widgets hold the same text, so the result count and widget id show whether the
        // image widget is matched as well.
        for (String type : new String[] { "text", "image" }) {
            Widget widget = new Widget();
            widget.mId = page.mId * 10 + type.length();
            widget.mPage = page;
            widget.mType = type;
            widget.mContent = text;
            adapter.getWidgetsDao().create(widget);
        }
    }

    private void search(long categoryId, String phrase) throws Exception {
        // Cleared first so that the wait below cannot be satisfied by the previous search's
        // results.
        mResults = null;
        new SearchHelper().doSearchInEditionsOfCategory(categoryId, phrase);
        TestApp.waitUntil(() -> mResults != null);
    }

    @Test
    public void localSearchFindsThePhraseInTextWidgetsWithSpacesForTabsAndLineBreaks() throws Exception {
        // Category 0 searches every edition, and the uppercase phrase still matches lowercase
        // text.
        search(0, "TULIPS");

        assertEquals(2, mResults.size());
        SearchResult result = mResults.get(0);
        assertEquals(8, result.mEditionId);
        assertEquals(804, result.mTextWidgetId);
        assertEquals(2, result.mPageIndex);
        assertEquals("Edition 8", result.mEditionTitle);
        // The stored line break and the tab each come back as a single space.
        assertEquals("Garden tulips bloom", result.mArticleText);
    }

    @Test
    public void localSearchInACategoryLeavesOutOtherEditions() throws Exception {
        search(4, "tulips");

        assertEquals(1, mResults.size());
        assertEquals(9, mResults.get(0).mEditionId);
    }
}
