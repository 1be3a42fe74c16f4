package com.zaltafen.pmx_client.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the app's single otto bus. Subscribers register on the main thread; events posted from a
 * background thread are handed to the main thread, so every subscriber runs there.
 */
public class EventBusProvider {

    private static final String LOG_TAG = EventBusProvider.class.getSimpleName();

    /**
     * One bus for the whole process, created when the class loads.
     */
    private static final Bus mBus = new MainThreadBus();

    public static Bus getInstance() {
        return mBus;
    }

    /**
     * Otto refuses a second registration; that is only logged.
     */
    public static void tryRegister(Object subscriber) {
        try {
            mBus.register(subscriber);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, ":: tryRegister ::" + e.getMessage());
        }
    }

    public static void tryUnregister(Object subscriber) {
        try {
            mBus.unregister(subscriber);
        } catch (IllegalArgumentException e) {
            // Unregistering a subscriber that is not registered is only logged as well.
            Log.w(LOG_TAG, ":: tryUnregister ::" + e.getMessage());
        }
    }

    private static class MainThreadBus extends Bus {

        private final Handler mHandler = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            // ANY lets otto accept posts from every thread, and the post override moves delivery
            // to the main thread.
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // On the main thread, subscribers run before post returns.
                super.post(event);
            } else {
                // From another thread, delivery is queued and happens after post returns, in
                // posting order.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
