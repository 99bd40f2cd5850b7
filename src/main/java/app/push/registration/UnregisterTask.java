/*
 * Queued request to unregister. When run, it persists the unregister flag, sets the retry count to
 * 2, and asks the current state to unregister. The returned state then replaces machine.state.
 */
package app.push.registration;

import android.content.Context;

import app.text.TextBuilder;

public class UnregisterTask implements Runnable {

    public final PushRegistrationMachine machine;
    public final Context context;

    public UnregisterTask(PushRegistrationMachine machine, Context context) {
        this.machine = machine;
        this.context = context;
    }

    @Override
    public void run() {
        StringBuilder message = new StringBuilder();
        TextBuilder.appendPart(machine.state, message, ": doUnregister ->");
        // Written before the transition call, so the flag is saved even if the state's unregister
        // does nothing further.
        PushRegistrationMachine.saveUnregisterFlag(machine, true);
        machine.retryCount = 2;
        machine.state = machine.state.unregister(context);
        TextBuilder.startBuilder("doUnregister -> ").append(machine.state.getStateName()).toString();
    }
}
