package com.zaltafen.server.communication.tools;

import android.os.AsyncTask;

public class Utils {

    /**
     * Runs the task on the thread pool, so requests do not wait for each other.
     */
    public static <Params> void executeBackgroundTask(AsyncTask<Params, ?, ?> task, Params[] params) {
        // Plain execute() would queue every task on one serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
