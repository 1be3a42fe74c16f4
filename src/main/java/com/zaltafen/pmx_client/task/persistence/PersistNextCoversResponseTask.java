/*
 * Handles follow-up covers pages for a category. It reuses the parent's parsing and category
 * update but stores the covers with PersistNextCoversCallable. The category therefore still
 * advances its page number, total pages and next link after each page.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistNextCoversCallable;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.BaseTask;

public class PersistNextCoversResponseTask extends PersistCoversResponseTask {

    private static final String LOG_TAG = PersistNextCoversResponseTask.class.getSimpleName();

    public PersistNextCoversResponseTask(Category category, BaseTask.TaskListener<CoversContainer> listener) {
        super(category, listener);
    }

    @Override
    protected void persistJson(CoversContainer coversContainer) {
        // Keeps the parent's order: covers first, then updateCategory, which runs even if storing
        // the covers fails.
        tryPersistNextCovers(coversContainer);
        updateCategory(coversContainer);
    }

    private void tryPersistNextCovers(CoversContainer coversContainer) {
        try {
            new PersistNextCoversCallable(coversContainer.getCovers(), mCategory).call();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistNextCovers ::" + e, e);
        }
    }
}
