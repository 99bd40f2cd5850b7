/*
 * Runnable holding a registration and its error; when run, it reports both together to the
 * callback's onRegistrationFailed, so the receiver knows which registration failed.
 */
package app.push.callback;

import io.boxcar.push.model.BXCRegistration;
import io.boxcar.push.rest.ServerProxy;

public class RegistrationFailureNotifier implements Runnable {
    public final ServerProxy.ServerCallback callback;
    public final BXCRegistration registration;
    public final Throwable error;

    public RegistrationFailureNotifier(final ListenerBroadcaster listenerBroadcaster, final ServerProxy.ServerCallback callback, final BXCRegistration registration, final Throwable error) {
        this.callback = callback;
        this.registration = registration;
        this.error = error;
    }

    public void run() {
        callback.onRegistrationFailed(registration, error);
    }
}
