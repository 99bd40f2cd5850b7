package app.push.registration;

import io.boxcar.push.model.BXCRegistration;

/**
 * Completes a successful registration on the machine.
 */
public class RetryRegisterTask implements Runnable {
    public final PushRegistrationMachine state;
    public final Long deviceId;
    public final BXCRegistration registration;
    public final String[] tags;
    public final String[] deprecatedTags;

    public RetryRegisterTask(PushRegistrationMachine machine, Long deviceId, BXCRegistration registration, String[] tags, String[] deprecatedTags) {
        this.state = machine;
        this.deviceId = deviceId;
        this.registration = registration;
        this.tags = tags;
        this.deprecatedTags = deprecatedTags;
    }

    @Override
    public void run() {
        // The time and device id are saved before recordRegistered, so the state change sees them.
        // deviceId may be null.
        this.state.saveRegistrationTime();
        this.state.saveDeviceId(this.deviceId);
        this.state.recordRegistered(this.registration, this.tags, this.deprecatedTags);
    }
}
