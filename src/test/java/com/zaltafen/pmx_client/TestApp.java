package com.zaltafen.pmx_client;

import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric keeps static singletons from test to test while it gives every test a fresh data
 * folder; restart() runs the application's set-up again as a new process would.
 */
public class TestApp {

    public static PMXApplication restart() throws Exception {
        clear(Branding.class, "mInstance");
        clear(PreferencesHelper.class, "mInstance");
        clear(DatabaseAdapter.class, "mInstance");
        clear(ProgressDialogHelper.class, "mProgressDialog");
        clear(InstanceStateHelper.class, "mInstance");
        PMXApplication application = (PMXApplication) RuntimeEnvironment.getApplication();
        application.onCreate();
        return application;
    }

    /**
     * Starts the server stand-in on a free port and restarts the application pointed at it.
     */
    public static ContentServer startServer() throws Exception {
        PMXApplication application = restart();
        ContentServer server = ContentServer.start(0, new File("stubs/server/data"));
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
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }
}
