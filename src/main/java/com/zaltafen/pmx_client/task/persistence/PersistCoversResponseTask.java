/*
 * Parses a covers page response into a CoversContainer and stores its covers for one category. It
 * then saves the page counters and the self and next links onto that category and writes the
 * category back. Failures to persist covers or to read a link are logged and do not stop the
 * remaining steps, so the category row is still updated. The protected mCategory and
 * updateCategory are shared with the subclass that handles follow-up pages.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistCoversCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistFilteredCoversCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;

import java.io.Reader;

public class PersistCoversResponseTask extends BasePersistJsonResponseTask<CoversContainer> {

    private static final String LOG_TAG = PersistCoversResponseTask.class.getSimpleName();

    /**
     * Category that receives the covers; it is changed in place and saved again by updateCategory.
     */
    protected Category mCategory;

    public PersistCoversResponseTask(Category category, BaseTask.TaskListener<CoversContainer> listener) {
        super(listener);
        this.mCategory = category;
    }

    @Override
    protected CoversContainer parseJson(Reader responseReader) throws Exception {
        return GsonHelper.parseCoversContainerFromReader(responseReader);
    }

    @Override
    protected void persistJson(CoversContainer coversContainer) {
        // Covers are persisted first, then the category; because tryPersistCovers catches its own
        // exceptions, the category paging data is updated even if storing the covers fails.
        tryPersistCovers(coversContainer);
        updateCategory(coversContainer);
    }

    /**
     * Left empty: this task provides no cancellation behaviour of its own.
     */
    @Override
    public void cancel() {
    }

    private void tryPersistCovers(CoversContainer coversContainer) {
        try {
            getPersistCoversCallable(coversContainer).call();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistCategoryCovers ::" + e, e);
        }
    }

    private PersistCoversCallable getPersistCoversCallable(CoversContainer coversContainer) {
        // The filtered-search category (CATEGORY_ID_FILTERED) uses the filtered callable; every
        // other category id uses the plain one.
        return mCategory.mId == Category.CATEGORY_ID_FILTERED
                ? new PersistFilteredCoversCallable(coversContainer.getCovers(), mCategory)
                : new PersistCoversCallable(coversContainer.getCovers(), mCategory);
    }

    protected void updateCategory(CoversContainer coversContainer) {
        // Paging values are copied before the save, so the stored category always reflects the
        // page just received.
        mCategory.mCurrentPageNumber = coversContainer.mCurrentPageNumber;
        mCategory.mTotalPages = coversContainer.mTotalPages;
        trySetCoversUrlToCategory(coversContainer);
        trySetNextCoversUrlToCategory(coversContainer);
        DatabaseHelper.createOrUpdateCategory(mCategory);
    }

    private void trySetCoversUrlToCategory(CoversContainer coversContainer) {
        try {
            // If the response has no self link, the exception is logged and the category keeps its
            // previous mCoversUrl.
            mCategory.mCoversUrl = coversContainer.getSelfUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetCoversUrlToCategory ::" + e, e);
        }
    }

    private void trySetNextCoversUrlToCategory(CoversContainer coversContainer) {
        try {
            // If no next link exists (for example on the last page), the previous mNextCoversUrl
            // is kept rather than cleared.
            mCategory.mNextCoversUrl = coversContainer.getNextUrl();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: trySetNextCoversUrlToCategory ::" + e, e);
        }
    }
}
