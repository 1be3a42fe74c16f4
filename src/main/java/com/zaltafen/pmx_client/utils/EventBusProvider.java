package com.zaltafen.pmx_client.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the app's single otto bus. Subscribers register on the main thread; events posted from a
 * background thread are handed to the main thread, so every subscriber runs there.
 */
public class EventBusProvider {

    private static final Bus mBus = new MainThreadBus();

    public static Bus getInstance() {
        return mBus;
    }

    private static class MainThreadBus extends Bus {

        private final Handler mHandler = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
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
