/*
 * Runnable holding a list of results; when run, it passes the list to the callback's
 * onTagsReceived, so tag delivery can happen wherever the Runnable is executed.
 */
package app.push.callback;

import io.boxcar.push.rest.ServerProxy;

import java.util.List;

public class TagsReceivedNotifier implements Runnable {
    public final ServerProxy.ServerCallback callback;
    public final List results;

    public TagsReceivedNotifier(final ListenerBroadcaster listenerBroadcaster, final ServerProxy.ServerCallback callback, final List results) {
        this.callback = callback;
        this.results = results;
    }

    public void run() {
        callback.onTagsReceived(results);
    }
}
