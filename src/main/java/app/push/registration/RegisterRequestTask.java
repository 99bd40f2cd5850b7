/*
 * Sends one device registration request to the machine's server.
 */
package app.push.registration;

import android.content.Context;

import io.boxcar.push.model.BXCRegistration;
import io.boxcar.push.rest.BXCServerException;

/**
 * Sends the device registration request.
 */
public class RegisterRequestTask implements Runnable {

    public final PushRegistrationMachine machine;
    public final Context context;
    public final BXCRegistration registration;

    public RegisterRequestTask(PushRegistrationMachine machine, Context context, BXCRegistration registration) {
        this.machine = machine;
        this.context = context;
        this.registration = registration;
    }

    @Override
    public void run() {
        try {
            // Results arrive later through RegisterCallback. A BXCServerException thrown by the
            // call itself is recorded straight away as a registration failure for the same
            // registration object.
            this.machine.server.registerDevice(this.context, this.registration, new RegisterCallback(this));
        } catch (BXCServerException ex) {
            this.machine.recordRegistrationFailure(this.registration, ex);
        }
    }
}
