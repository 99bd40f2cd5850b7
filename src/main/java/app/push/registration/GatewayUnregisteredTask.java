/*
 * Queued event that tells the registration machine the gateway ID was unregistered. When run, the
 * current state handles it through onGcmUnregistered, and the returned state replaces
 * machine.state.
 */
package app.push.registration;

import android.content.Context;

import app.text.TextBuilder;

public class GatewayUnregisteredTask implements Runnable {

    public final PushRegistrationMachine machine;
    public final Context context;
    public final String gcmId;

    public GatewayUnregisteredTask(PushRegistrationMachine machine, Context context, String gcmId) {
        this.machine = machine;
        this.context = context;
        this.gcmId = gcmId;
    }

    @Override
    public void run() {
        StringBuilder message = new StringBuilder();
        TextBuilder.appendPart(machine.state, message, ": onGatewayUnregistered ->");
        machine.state = machine.state.onGcmUnregistered(context, gcmId);
        TextBuilder.startBuilder("onGatewayUnregistered -> ").append(machine.state.getStateName()).toString();
    }
}
