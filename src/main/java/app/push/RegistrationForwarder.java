/*
 * Relays state callbacks to Boxcar.postEvent, posting exactly one event for each callback, with
 * arguments passed straight through.
 */
package app.push;

import io.boxcar.push.Boxcar;
import io.boxcar.push.eventbus.event.RegistrationFailedEvent;
import io.boxcar.push.eventbus.event.RegistrationSuccessEvent;
import io.boxcar.push.eventbus.event.UnregisterFailedEvent;
import io.boxcar.push.eventbus.event.UnregisterSuccessEvent;

import app.push.state.StateCallback;

/**
 * onFailure reports a registration failure (the machine's delivery errors), onError a failed
 * unregistration; onFinished reports that unregistering ended.
 */
public final class RegistrationForwarder extends StateCallback {

    @Override
    public void onRegistered(String deviceToken, String[] tags, String[] cachedTags) {
        // The token and both tag arrays go into the event as received, with no checks for null or
        // empty values.
        Boxcar.postEvent(new RegistrationSuccessEvent(deviceToken, tags, cachedTags));
    }

    @Override
    public void onFailure(Throwable error) {
        Boxcar.postEvent(new RegistrationFailedEvent(error));
    }

    @Override
    public void onError(Throwable error) {
        // The name says error, but it is reported as an unregister failure, not as a registration
        // failure.
        Boxcar.postEvent(new UnregisterFailedEvent(error));
    }

    @Override
    public void onFinished() {
        Boxcar.postEvent(new UnregisterSuccessEvent());
    }
}
