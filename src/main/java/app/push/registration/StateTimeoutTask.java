package app.push.registration;

import app.push.state.RecoverableState;
import app.text.TextBuilder;

/**
 * Rolls back a state that stayed too long. A timeout firing after the machine has moved on does
 * nothing.
 */
public class StateTimeoutTask implements Runnable {

    public final PushRegistrationMachine machine;
    public final RegistrationEvents expectedState;

    public StateTimeoutTask(PushRegistrationMachine machine, RegistrationEvents expectedState) {
        this.machine = machine;
        this.expectedState = expectedState;
    }

    @Override
    public void run() {
        // Only act if the machine is still in the state this timeout was scheduled for
        if (machine.state.equals(expectedState)) {
            StringBuilder message = new StringBuilder();
            TextBuilder.appendPart(machine.state, message, ": onStateTimeout ->");
            // Rollback gets the current retryCount. The timed-out state must extend
            // BaseRegistrationState, or the cast throws ClassCastException.
            machine.state =
                    ((BaseRegistrationState) machine.state).rollback(machine.appContext, machine.retryCount);
            TextBuilder.startBuilder("onStateTimeout -> ").append(machine.state.getStateName()).toString();
        }
    }
}
