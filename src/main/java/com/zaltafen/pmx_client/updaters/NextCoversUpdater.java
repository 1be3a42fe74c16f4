/*
 * Fetches the category's next-covers URL with a plain GET and passes the answer to a task that
 * adds those covers to the stored ones. The same URL is the key of the ETag that BaseUpdater drops
 * when storing fails.
 */
package com.zaltafen.pmx_client.updaters;

import android.text.TextUtils;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistNextCoversResponseTask;
import com.zaltafen.server.communication.ServerHelper;

/**
 * Loads the next page of covers of a {@link Category} and adds them to the stored ones
 */
public class NextCoversUpdater extends CoversUpdater {

    public NextCoversUpdater(Category category, UpdateListener<CoversContainer> updateListener) {
        super(category, updateListener);
    }

    @Override
    protected void sendRequest() {
        // With no next URL nothing is sent, and the update listener hears nothing at all, neither
        // success nor failure.
        if (!TextUtils.isEmpty(mCategory.mNextCoversUrl)) {
            ServerHelper.sendSimpleGetRequest(mCategory.mNextCoversUrl, this);
        }
    }

    @Override
    protected BasePersistJsonResponseTask<CoversContainer> getPersistResponseTask() {
        return new PersistNextCoversResponseTask(mCategory, this);
    }

    @Override
    protected String getRequestUrl() {
        // mCategory comes from CoversUpdater.
        return mCategory.mNextCoversUrl;
    }
}
