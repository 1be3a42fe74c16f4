/*
 * Sends the promotion request and persists its answer through PersistPromotionsResponseTask, with
 * the promotion URL as the ETag key.
 */
package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.promotion.PromotionsContainer;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistPromotionsResponseTask;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

/**
 * Loads the promotion elements of the kiosk header
 */
public class PromotionElementsUpdater extends BaseUpdater<PromotionsContainer> {

    public PromotionElementsUpdater(UpdateListener<PromotionsContainer> updateListener) {
        super(updateListener);
    }

    @Override
    protected void sendRequest() {
        try {
            ServerHelper.sendPromotionRequest(this);
        } catch (ApiNotInitializedException e) {
            onResponseFailed(e);
        }
    }

    @Override
    protected BasePersistJsonResponseTask<PromotionsContainer> getPersistResponseTask() {
        return new PersistPromotionsResponseTask(this);
    }

    @Override
    protected String getRequestUrl() throws ApiNotInitializedException {
        // Throws the same exception before the API is initialised, which tryRemoveETag catches and
        // logs.
        return ServerUrlHolder.getPromotionUrl();
    }
}
