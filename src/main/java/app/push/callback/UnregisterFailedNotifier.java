/*
 * Runnable carrying one error; when run, it passes the error to the callback's onUnregisterFailed,
 * wherever the Runnable is executed.
 */
package app.push.callback;

import io.boxcar.push.rest.ServerProxy;

public class UnregisterFailedNotifier implements Runnable {
    public final ServerProxy.ServerCallback callback;
    public final Throwable error;

    public UnregisterFailedNotifier(final ListenerBroadcaster listenerBroadcaster, final ServerProxy.ServerCallback callback, final Throwable error) {
        this.callback = callback;
        this.error = error;
    }

    public void run() {
        callback.onUnregisterFailed(error);
    }
}
