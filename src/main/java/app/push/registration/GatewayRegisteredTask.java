/*
 * Queued event that delivers a successful gateway registration ID to the registration machine.
 * When run, the current state handles it through onGcmRegistered, and the returned state replaces
 * machine.state.
 */
package app.push.registration;

import android.content.Context;

import app.text.TextBuilder;

public class GatewayRegisteredTask implements Runnable {

    public final PushRegistrationMachine machine;
    public final Context context;
    public final String gcmId;

    public GatewayRegisteredTask(PushRegistrationMachine machine, Context context, String gcmId) {
        this.machine = machine;
        this.context = context;
        this.gcmId = gcmId;
    }

    @Override
    public void run() {
        StringBuilder message = new StringBuilder();
        TextBuilder.appendPart(machine.state, message, ": onGatewayRegistered ->");
        machine.state = machine.state.onGcmRegistered(context, gcmId);
        TextBuilder.startBuilder("onGatewayRegistered -> ").append(machine.state.getStateName()).toString();
    }
}
