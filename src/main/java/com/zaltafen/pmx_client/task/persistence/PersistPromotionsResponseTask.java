/*
 * Reads the promotion container from the server response with Gson and stores its elements by
 * running a callable directly on the task's background thread. An exception from either step makes
 * the base task return null.
 */
package com.zaltafen.pmx_client.task.persistence;

import com.zaltafen.pmx_client.callables.persistence.PersistPromotionElementsCallable;
import com.zaltafen.pmx_client.models.promotion.PromotionsContainer;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;

import java.io.Reader;

/**
 * Saves the promotion elements; a failure to save them reaches the listener.
 */
public class PersistPromotionsResponseTask extends BasePersistJsonResponseTask<PromotionsContainer> {

    public PersistPromotionsResponseTask(BaseTask.TaskListener<PromotionsContainer> listener) {
        super(listener);
    }

    @Override
    protected PromotionsContainer parseJson(Reader responseReader) throws Exception {
        return GsonHelper.parsePromotionsContainerFromReader(responseReader);
    }

    @Override
    protected void persistJson(PromotionsContainer promotionsContainer) throws Exception {
        // call() runs synchronously here, so the listener's onTaskFinished comes only after the
        // elements are stored.
        new PersistPromotionElementsCallable(promotionsContainer.getPromotionElements()).call();
    }
}
