/*
 * Answers connectivity questions from the active network of the application context. Both public
 * checks go through getActiveNetworkInfo, which registers a connectivity receiver when needed
 * before asking the ConnectivityManager. The receiver turns each connectivity broadcast into a
 * NetworkChangedEvent on the event bus, so nothing is posted before the first check.
 */
package com.zaltafen.pmx_client.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.utils.ottoevents.NetworkChangedEvent;

/**
 * Answers whether the device is online and whether it uses Wi-Fi. From its first use on it posts
 * a {@link NetworkChangedEvent} whenever the connectivity changes.
 */
public class NetworkHelper {

    /**
     * The context the receiver was last registered on, compared by identity to decide whether to
     * register again.
     */
    private static Context mReceiverContext;

    public static boolean isNetworkAvailable() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isConnectedToWifi() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = PMXApplication.getInstance();
        // Registration happens here, so any call to either public check starts the change events.
        registerNetworkChangedReceiverIfNeeded(context);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Once per application instance.
     */
    private static synchronized void registerNetworkChangedReceiverIfNeeded(Context context) {
        // Reference comparison: the same application instance registers once, a different instance
        // registers again.
        if (mReceiverContext != context) {
            mReceiverContext = context;
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    EventBusProvider.getInstance().post(new NetworkChangedEvent());
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }
}
