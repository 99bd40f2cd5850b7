/*
 * Runnable that calls onStarted on the stored callback when run, so the report can go to anything
 * that executes a Runnable.
 */
package app.push.callback;

import io.boxcar.push.rest.ServerProxy;

public class StartedNotifier implements Runnable {
    public final ServerProxy.ServerCallback callback;

    public StartedNotifier(final ListenerBroadcaster listenerBroadcaster, final ServerProxy.ServerCallback callback) {
        this.callback = callback;
    }

    public void run() {
        callback.onStarted();
    }
}
