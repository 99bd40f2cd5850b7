/*
 * Runnable holding a registration and the server's JSON reply; when run, it reports both to the
 * callback's onRegistrationSucceeded, so the receiver sees what was sent alongside what came back.
 */
package app.push.callback;

import io.boxcar.push.model.BXCRegistration;
import io.boxcar.push.rest.ServerProxy;

import org.json.JSONObject;

public class RegistrationSuccessNotifier implements Runnable {
    public final ServerProxy.ServerCallback callback;
    public final BXCRegistration registration;
    public final JSONObject response;

    public RegistrationSuccessNotifier(final ListenerBroadcaster listenerBroadcaster, final ServerProxy.ServerCallback callback, final BXCRegistration registration, final JSONObject response) {
        this.callback = callback;
        this.registration = registration;
        this.response = response;
    }

    public void run() {
        callback.onRegistrationSucceeded(registration, response);
    }
}
