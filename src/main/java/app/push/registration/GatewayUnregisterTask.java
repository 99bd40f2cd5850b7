/*
 * Asks the machine's push provider to unregister the device, using the given context.
 */
package app.push.registration;

import android.content.Context;

/**
 * Unregisters from the push provider.
 */
public class GatewayUnregisterTask implements Runnable {

    public final PushRegistrationMachine machine;
    public final Context context;

    public GatewayUnregisterTask(PushRegistrationMachine machine, Context context) {
        this.machine = machine;
        this.context = context;
    }

    @Override
    public void run() {
        // Any Exception from the provider is swallowed, so a failed gateway unregistration is
        // neither reported nor retried here.
        try {
            this.machine.pushProvider.unregister(this.context);
        } catch (Exception ignored) {
        }
    }
}
