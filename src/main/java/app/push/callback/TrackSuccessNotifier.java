/*
 * Runnable holding a tracked notification; when run, it passes the notification to the callback's
 * onTrackSucceeded, so the success can be reported wherever the Runnable is executed.
 */
package app.push.callback;

import io.boxcar.push.model.BXCTrackNotification;
import io.boxcar.push.rest.ServerProxy;

public class TrackSuccessNotifier implements Runnable {
    public final ServerProxy.ServerCallback callback;
    public final BXCTrackNotification notification;

    public TrackSuccessNotifier(final ListenerBroadcaster listenerBroadcaster, final ServerProxy.ServerCallback callback, final BXCTrackNotification notification) {
        this.callback = callback;
        this.notification = notification;
    }

    public void run() {
        callback.onTrackSucceeded(notification);
    }
}
