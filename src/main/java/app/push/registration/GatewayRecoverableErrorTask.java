/*
 * Queued event that reports a recoverable gateway error to the registration machine. It captures
 * the error text and retry delay at construction. When run, the current state handles the error,
 * and the state it returns replaces the machine's shared state.
 */
package app.push.registration;

import android.content.Context;

import app.text.TextBuilder;

public class GatewayRecoverableErrorTask implements Runnable {

    public final PushRegistrationMachine machine;
    public final Context context;
    public final String errorMessage;
    public final int delay;

    public GatewayRecoverableErrorTask(PushRegistrationMachine machine, int delay, Context context, String errorMessage) {
        this.machine = machine;
        this.delay = delay;
        this.context = context;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        String message = machine.state.getStateName() + ": onGatewayRecoverableError (" + delay + "ms) ->";
        // The state's returned object becomes the machine's state, so a handler that returns
        // itself leaves the machine where it was.
        machine.state = machine.state.onGcmRecoverableError(context, errorMessage, delay);
        TextBuilder.startBuilder("onGatewayRecoverableError (").append(delay).append("ms) -> ")
                .append(machine.state.getStateName())
                .toString();
    }

}
