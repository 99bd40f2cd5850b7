/*
 * Clears the saved register-success flag, then records the failure on the machine with the
 * registration and cause the task was built with.
 */
package app.push.registration;

import io.boxcar.push.model.BXCRegistration;

public class RegistrationFailureTask implements Runnable {

    public final PushRegistrationMachine machine;
    public final BXCRegistration registration;
    public final Throwable cause;

    public RegistrationFailureTask(PushRegistrationMachine machine, BXCRegistration registration, Throwable cause) {
        this.machine = machine;
        this.registration = registration;
        this.cause = cause;
    }

    @Override
    public void run() {
        this.machine.saveRegisterSuccess(false);
        this.machine.recordRegistrationFailure(this.registration, this.cause);
    }
}
