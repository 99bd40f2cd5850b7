/*
 * Runs a register request once the machine's current state is stable, and until then reposts
 * itself on the machine's task queue. Once stable, it builds a registration from the alias and
 * tags and clears the saved unregister flag. It then resets the retry count and replaces the
 * machine's state with whatever that state's register call returns.
 */
package app.push.registration;

import android.content.Context;

import app.text.TextBuilder;

import io.boxcar.push.model.BXCRegistration;

import java.util.List;

public class DoRegisterTask implements Runnable {

    public final PushRegistrationMachine machine;
    public final Context context;
    public final String alias;
    public final List tags;

    public DoRegisterTask(PushRegistrationMachine machine, Context context, String alias, List list) {
        this.machine = machine;
        this.context = context;
        this.alias = alias;
        this.tags = list;
    }

    @Override
    public void run() {
        // A registration asked for while another is in progress waits for the machine to settle.
        if (!this.machine.state.isStable()) {
            // The same task is posted again after 500 ms rather than dropped, and it keeps
            // reposting with no limit until isStable returns true.
            this.machine.taskQueue.getHandler().postDelayed(this, 500);
            return;
        }
        BXCRegistration registration = this.machine.buildRegistration(this.context, this.alias, this.tags);
        PushRegistrationMachine.saveUnregisterFlag(machine, false);
        StringBuilder sb = new StringBuilder();
        TextBuilder.appendPart(machine.state, sb, ": doRegister ->");
        // A fresh request starts its retry count at 1. The state object decides the next state;
        // RegisteringP1State, for instance, returns itself.
        this.machine.retryCount = 1;
        this.machine.state = this.machine.state.register(this.context, this.machine.config, registration);
        TextBuilder.startBuilder("doRegister -> ").append(this.machine.state.getStateName()).toString();
    }
}
