package com.zaltafen.pmx_client;

import android.app.Application;
import android.util.DisplayMetrics;

import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.tools.DebugLogger;

/**
 * Sets up branding, preferences and the server library before any activity starts, and gives
 * static access to the application context.
 */
public class PMXApplication extends Application {

    /**
     * Set in onCreate. It is null until the application object has been created.
     */
    private static PMXApplication mInstance;

    public static PMXApplication getInstance() {
        return mInstance;
    }

    /**
     * Reads mInstance, so it may only be called after onCreate has run.
     */
    public static DisplayMetrics getDisplayMetrics() {
        return mInstance.getResources().getDisplayMetrics();
    }

    /**
     * Branding comes first: the preferences read its defaults, the server library its URLs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        Branding.instantiate(this);
        PreferencesHelper.instantiate();
        // The database is opened here, on the main thread, before any background task asks for it.
        DatabaseAdapter.getInstance();
        // Runs after PreferencesHelper.instantiate, because the auth token is read from the
        // preferences.
        initServerHelper();
    }

    private void initServerHelper() {
        DebugLogger.setIsInDebugMode(Branding.isDebugLoggingEnabled());
        ServerHelper.instantiate(this);
        ServerHelper.setAuthToken(PreferencesHelper.getAuthToken());
        ServerUrlHolder.setBaseUrl(Branding.getString(Branding.BASE_URL));
        ServerUrlHolder.setProfileId(Branding.getString(Branding.PROFILE_ID));
        ServerUrlHolder.setProfileToken(Branding.getString(Branding.PROFILE_TOKEN));

        // The special user agent is set only for Amazon store builds. Other builds keep the
        // library's default.
        if (Branding.isAmazonAppStore()) {
            ServerHelper.setAmazonSpecificUserAgent(this);
        }
    }
}
