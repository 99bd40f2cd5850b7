/*
 * Holds one Otto Bus for the whole app. post delivers at once when called on the main thread and
 * otherwise queues the delivery on a main-looper Handler, so events sent through it reach
 * subscribers on the main thread. Calls made directly on getInstance() skip this, since
 * ThreadEnforcer.ANY applies no thread check.
 */
package com.calvetec.fieldnotesv3.util;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Singleton Bus - events posted from any thread are delivered on the main thread
 */
public final class EventBus {
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);
    private EventBus() {}
    public static Bus getInstance() { return BUS; }

    private static final Handler sHandler =  new Handler(Looper.getMainLooper());

    public static void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BUS.post(event);
        } else {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    BUS.post(event);
                }
            });
        }
    }
}
