/*
 * Fetches the covers of one category from that category's own covers URL, and hands the response
 * to a persistence task bound to the same category. The category given at construction supplies
 * both the request URL and the place the parsed covers are saved to.
 */
package com.zaltafen.pmx_client.updaters;

import android.text.TextUtils;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistCoversResponseTask;
import com.zaltafen.server.communication.ServerHelper;

/**
 * Loads new {@link Cover} for a specific {@link Category}
 */
public class CoversUpdater extends BaseUpdater<CoversContainer> {
    protected Category mCategory;

    public CoversUpdater(Category category, UpdateListener updateListener) {
        super(updateListener);
        mCategory = category;
    }

    @Override
    protected void sendRequest() {
        // TextUtils.isEmpty treats null as empty, so a missing or empty covers URL sends no
        // request at all. mCategory itself must not be null.
        if (!TextUtils.isEmpty(mCategory.mCoversUrl)) {
            ServerHelper.sendSimpleGetRequest(mCategory.mCoversUrl, this);
        }
    }

    @Override
    protected BasePersistJsonResponseTask<CoversContainer> getPersistResponseTask() {
        return new PersistCoversResponseTask(mCategory, this);
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        return mCategory.mCoversUrl;
    }
}
