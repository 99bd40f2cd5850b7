package app.push.callback;

import io.boxcar.push.rest.ServerProxy;

/**
 * Runnable that calls onStarted on whichever thread executes it.
 */
public class CompletionNotifier implements Runnable {
    public final ServerProxy.ServerCallback callback;

    public CompletionNotifier(final ListenerBroadcaster listenerBroadcaster, final ServerProxy.ServerCallback callback) {
        this.callback = callback;
    }

    public void run() {
        callback.onStarted();
    }
}
