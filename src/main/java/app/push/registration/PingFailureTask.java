/*
 * A Runnable that carries one ping failure, meaning whether pinging was enabled and its cause, and
 * passes both to the machine's recordPingFailure when run.
 */
package app.push.registration;

public class PingFailureTask implements Runnable {

    public final PushRegistrationMachine machine;
    public final boolean mEnabled;
    public final Throwable mCause;

    public PingFailureTask(PushRegistrationMachine machine, boolean enabled, Throwable cause) {
        this.machine = machine;
        this.mEnabled = enabled;
        this.mCause = cause;
    }

    @Override
    public void run() {
        this.machine.recordPingFailure(this.mEnabled, this.mCause);
    }
}
