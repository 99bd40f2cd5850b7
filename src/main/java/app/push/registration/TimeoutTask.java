/*
 * TimerTask that, when the shared timer fires, reports the state it was created for to the owning
 * machine's onStateTimeout.
 */
package app.push.registration;

import app.push.state.RecoverableState;

import java.util.TimerTask;

public final class TimeoutTask extends TimerTask
{
    public final RegistrationEvents state;
    public final RecoverableState owner;

    public TimeoutTask(RecoverableState owner, RegistrationEvents state)
    {
        this.owner = owner;
        this.state = state;
    }

    /**
     * Runs on the Timer's own thread; owner must be a PushRegistrationMachine, or the cast throws.
     */
    @Override
    public void run()
    {
        ((PushRegistrationMachine)owner).onStateTimeout(state);
    }
}
