package com.zaltafen.pmx_client.listener;

/**
 * Callback of {@link com.zaltafen.pmx_client.task.AutomaticInvokerTask}; it runs on the UI thread
 * with the task's result. Implement it directly, since the task reads the type argument from the
 * first generic interface of the implementing class.
 */
public interface AutomatikInvokerTaskListener<T> {

    /**
     * T must be a concrete type on the implementing class, since the task resolves it from there.
     */
    void onTaskFinished(T result);
}
