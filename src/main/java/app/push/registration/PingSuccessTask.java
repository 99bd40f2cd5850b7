/*
 * Finishes a successful ping on the machine. The registration time is saved first, then
 * recordPingSuccess is called with the enabled flag the ping was sent with.
 */
package app.push.registration;

/**
 * Saves the registration time before recording the ping success.
 */
public class PingSuccessTask implements Runnable {

    public final PushRegistrationMachine machine;
    public final boolean enabled;

    public PingSuccessTask(PushRegistrationMachine machine, boolean enabled) {
        this.machine = machine;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        this.machine.saveRegistrationTime();
        this.machine.recordPingSuccess(this.enabled);
    }
}
