/*
 * Sends one request to the machine's server to delete the device token.
 */
package app.push.registration;

import android.content.Context;

import io.boxcar.push.rest.BXCServerException;

/**
 * Sends the device token delete request.
 */
public class UnregisterRequestTask implements Runnable {
    public final PushRegistrationMachine machine;
    public final Context context;

    public UnregisterRequestTask(PushRegistrationMachine machine, Context context) {
        this.machine = machine;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            // Results arrive later through UnregisterCallback. A BXCServerException thrown by the
            // call itself is recorded straight away as a deregistration error.
            this.machine.server.deleteDeviceToken(this.context, new UnregisterCallback(this));
        } catch (BXCServerException e) {
            this.machine.recordDeregistrationError(e);
        }
    }
}
