/*
 * Asks the machine's push provider to register with the given context and sender id; any failure
 * of that call is reported to the machine as a gateway failure, together with the registration, so
 * nothing escapes run().
 */
package app.push.registration;

import android.content.Context;

import io.boxcar.push.model.BXCRegistration;

/**
 * Registers with the push provider using the sender id given.
 */
public class GatewayRegisterTask implements Runnable {

    public final PushRegistrationMachine machine;
    public final Context context;
    public final String senderId;
    public final BXCRegistration registration;

    public GatewayRegisterTask(PushRegistrationMachine machine, Context context, String senderId, BXCRegistration registration) {
        this.machine = machine;
        this.context = context;
        this.senderId = senderId;
        this.registration = registration;
    }

    @Override
    public void run() {
        try {
            this.machine.pushProvider.register(this.context, this.senderId);
        } catch (Throwable t) {
            this.machine.recordGatewayFailure(this.context, this.registration, t);
        }
    }
}
