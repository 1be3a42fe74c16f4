package com.zaltafen.pmx_client;

import android.os.AsyncTask;
import android.os.Handler;

import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric keeps static singletons from test to test while it gives every test a fresh data
 * folder; restart() runs the application's set-up again as a new process would.
 */
public class TestApp {

    private static PMXApplication sApplicationOfLastRestart;

    public static PMXApplication restart() throws Exception {
        PMXApplication application = (PMXApplication) RuntimeEnvironment.getApplication();
        // Only the first restart of a test drains the previous test's work. Later restarts in the
        // same test leave their own tasks running.
        if (application != sApplicationOfLastRestart) {
            dropBackgroundWorkOfTheTestBefore();
            sApplicationOfLastRestart = application;
        }
        // Cleared before onCreate() so each singleton is built again against this test's data
        // folder.
        clear(Branding.class, "mInstance");
        clear(PreferencesHelper.class, "mInstance");
        clear(DatabaseAdapter.class, "mInstance");
        clear(ProgressDialogHelper.class, "mProgressDialog");
        clear(InstanceStateHelper.class, "mInstance");
        application.onCreate();
        return application;
    }

    /**
     * A new test gets a new application: tasks that the test before left running end first, and
     * their results are dropped instead of reaching this test's fresh database.
     */
    private static void dropBackgroundWorkOfTheTestBefore() throws Exception {
        // Waits at most 200 × 50 ms = 10 s for active tasks, then drops the results they already
        // posted to the main handler.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 200 && pool.getActiveCount() > 0; i++) {
            Thread.sleep(50);
        }
        ((Handler) ReflectionHelpers.callStaticMethod(AsyncTask.class, "getMainHandler")).removeCallbacksAndMessages(null);
    }

    /**
     * Starts the server stand-in on a free port and restarts the application pointed at it.
     */
    public static ContentServer startServer() throws Exception {
        PMXApplication application = restart();
        ContentServer server = ContentServer.start(0, new File("stubs/server/data"));
        // The free port is known only after the server starts, so onCreate() runs a second time
        // with this base URL.
        Branding.setString(Branding.BASE_URL, "http://localhost:" + server.getPort() + "/");
        application.onCreate();
        return server;
    }

    private static void clear(Class<?> clazz, String fieldName) throws Exception {
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Lets background tasks run and their results, delayed ones too, reach the main thread, for at most 10 s.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, so a true one costs no wait. After 200
        // rounds this returns silently; callers assert afterwards to catch a timeout.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }
}
