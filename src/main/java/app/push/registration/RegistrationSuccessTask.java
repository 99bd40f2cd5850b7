/*
 * Records a successful server registration by saving the registration time and device id, then
 * handing the registration and tags to the machine's recordRegistered.
 */
package app.push.registration;

import io.boxcar.push.model.BXCRegistration;

public class RegistrationSuccessTask implements Runnable {
    public final PushRegistrationMachine machine;
    public final Long deviceId;
    public final BXCRegistration registration;
    public final String[] tags;
    public final String[] deprecatedTags;

    public RegistrationSuccessTask(PushRegistrationMachine machine, Long deviceId, BXCRegistration registration, String[] tags, String[] deprecatedTags) {
        this.machine = machine;
        this.deviceId = deviceId;
        this.registration = registration;
        this.tags = tags;
        this.deprecatedTags = deprecatedTags;
    }

    @Override
    public void run() {
        // Time and device id are saved first, so they are already stored when recordRegistered
        // runs.
        this.machine.saveRegistrationTime();
        this.machine.saveDeviceId(this.deviceId);
        this.machine.recordRegistered(this.registration, this.tags, this.deprecatedTags);
    }
}
