/*
 * Runnable holding a tracked notification and its error; when run, it reports both to the
 * callback's onTrackFailed, so the receiver knows which notification the failure belongs to.
 */
package app.push.callback;

import io.boxcar.push.model.BXCTrackNotification;
import io.boxcar.push.rest.ServerProxy;

public class TrackFailureNotifier implements Runnable {
    public final ServerProxy.ServerCallback callback;
    public final BXCTrackNotification notification;
    public final Throwable error;

    public TrackFailureNotifier(final ListenerBroadcaster listenerBroadcaster, final ServerProxy.ServerCallback callback, final BXCTrackNotification notification, final Throwable error) {
        this.callback = callback;
        this.notification = notification;
        this.error = error;
    }

    public void run() {
        callback.onTrackFailed(notification, error);
    }
}
