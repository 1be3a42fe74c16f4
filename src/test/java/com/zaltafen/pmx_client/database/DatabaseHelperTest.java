/*
 * Checks how categories and covers are counted, moved out of the filtered category, and kept or
 * dropped across cover syncs, with a freshly restarted app per test. The static helpers category
 * and cover are also used to build data for the search test. Only category writes to the database;
 * cover returns an unsaved object.
 */
package com.zaltafen.pmx_client.database;

import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.callables.persistence.PersistCoversCallable;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategoryCoverRelation;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Before
    public void setUp() throws Exception {
        TestApp.restart();
    }

    /**
     * Saves the category with a name and weight derived from the id, so id 3 gets weight 3; the
     * int cast truncates ids outside the int range.
     */
    static Category category(long id) {
        Category category = new Category(id);
        category.mName = "Category " + id;
        category.mWeight = (int) id;
        DatabaseHelper.createOrUpdateCategory(category);
        return category;
    }

    static Cover cover(long editionId) {
        Cover cover = new Cover();
        cover.mEditionId = editionId;
        cover.mTitle = "Edition " + editionId;
        return cover;
    }

    private static List<Long> editionIds(List<Cover> covers) {
        List<Long> ids = new ArrayList<>();
        for (Cover cover : covers) {
            ids.add(cover.mEditionId);
        }
        return ids;
    }

    @Test
    public void categoriesCountLeavesOutTheFilteredCategory() {
        // Of the four stored categories, only -1 is left out, so the count is 3 and the list
        // begins with category 0.
        category(-1);
        category(0);
        category(3);
        category(4);

        List<Category> categories = DatabaseHelper.getCategoriesWithoutCategoryFiltered();

        assertEquals(3, DatabaseHelper.getCategoriesCount());
        assertEquals(categories.size(), DatabaseHelper.getCategoriesCount());
        assertEquals(0, categories.get(0).mId);
    }

    @Test
    public void coverLeavesTheFilteredCategoryAndStaysInItsOwn() throws Exception {
        Category own = category(3);
        Category filtered = category(-1);
        Cover cover = cover(7);
        DatabaseHelper.createOrUpdateCover(cover);
        DatabaseHelper.createOrUpdateCategoryCoverRelation(new CategoryCoverRelation(own, cover));
        DatabaseHelper.createOrUpdateCategoryCoverRelation(new CategoryCoverRelation(filtered, cover));

        // The cover starts in both its own category and the filtered one; afterwards only its
        // relation to category -1 is gone.
        DatabaseHelper.updateCoverNotFiltered(cover);

        assertTrue(DatabaseHelper.getCoversOfCategory(-1).isEmpty());
        assertEquals(Arrays.asList(7L), editionIds(DatabaseHelper.getCoversOfCategory(3)));
    }

    @Test
    public void syncDeletesOldCoversButKeepsDownloadedAndPromotedOnes() throws Exception {
        Category category = category(3);
        // The promotion element is persisted first, so the cover's reference to it points at a
        // stored row.
        PromotionElement promotionElement = new PromotionElement();
        DatabaseAdapter.getInstance().getPromotionElementsDao().create(promotionElement);
        Cover promoted = cover(3);
        promoted.setPromotionElement(promotionElement);
        // The first sync stores editions 1, 2 and 3 in category 3.
        new PersistCoversCallable(Arrays.asList(cover(1), cover(2), promoted), category).call();
        // Creating edition 2's folder makes it count as downloaded.
        assertTrue(new File(FileHelper.getPathToEdition(2)).mkdirs());

        // The second sync lists only edition 4. Edition 1 is dropped, 2 stays because its folder
        // exists and 3 stays because it is promoted, which leaves three covers.
        new PersistCoversCallable(Arrays.asList(cover(4)), category).call();

        List<Long> ids = editionIds(DatabaseHelper.getCoversOfCategory(3));
        assertEquals(3, ids.size());
        assertTrue(ids.containsAll(Arrays.asList(2L, 3L, 4L)));
    }
}
