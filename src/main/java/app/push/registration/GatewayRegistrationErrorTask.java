/*
 * Queued event that delivers a gateway registration error message to the registration machine.
 * When run, the current state handles it through onGcmErrorMessage, and the state it returns
 * becomes the machine's current state.
 */
package app.push.registration;

import android.content.Context;

import app.text.TextBuilder;

public class GatewayRegistrationErrorTask implements Runnable {

    public final PushRegistrationMachine machine;
    public final Context context;
    public final String errorMessage;

    public GatewayRegistrationErrorTask(PushRegistrationMachine machine, Context context, String errorMessage) {
        this.machine = machine;
        this.context = context;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        StringBuilder message = new StringBuilder();
        TextBuilder.appendPart(machine.state, message, ": onGatewayRegistrationError ->");
        machine.state = machine.state.onGcmErrorMessage(context, errorMessage);
        TextBuilder.startBuilder("onGatewayRegistrationError -> ").append(machine.state.getStateName())
                .toString();
    }
}
