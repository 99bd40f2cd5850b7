/*
 * Queued request to check the registration for an alias and tag list. When run, it builds a
 * registration from these inputs. If hasTagsChanged reports a difference, it resets the machine to
 * a fresh UnregisteredGcmState. It then lets the current state perform the check with the
 * machine's config.
 */
package app.push.registration;

import android.content.Context;

import app.text.TextBuilder;

import io.boxcar.push.model.BXCRegistration;

import java.util.List;

public class RegisterCheckTask implements Runnable {

    public final PushRegistrationMachine machine;
    public final Context context;
    public final String alias;
    public final List tags;

    public RegisterCheckTask(PushRegistrationMachine machine, Context context, String alias, List tags) {
        this.machine = machine;
        this.context = context;
        this.alias = alias;
        this.tags = tags;
    }

    @Override
    public void run() {
        // Built from the captured alias and tags before any state change, and passed to
        // tryCheckRegistration below.
        BXCRegistration registration = machine.buildRegistration(context, alias, tags);
        StringBuilder message = new StringBuilder();
        TextBuilder.appendPart(machine.state, message, ": doCheckRegistration ->");
        if (machine.hasTagsChanged(tags)) {
            // Replacing the state first means the check below always starts from the unregistered
            // state when the tags differ.
            machine.state = new UnregisteredGcmState(machine);
        }
        machine.state = machine.state.tryCheckRegistration(context, machine.config, registration);
        TextBuilder.startBuilder("doCheckRegistration -> ").append(machine.state.getStateName()).toString();
    }
}
