package app.push.registration;

/**
 * Saves the registration time before recording the ping success.
 */
public class RetryTask implements Runnable {

    public final PushRegistrationMachine state;
    public final boolean enabled;

    public RetryTask(PushRegistrationMachine machine, boolean enabled) {
        this.state = machine;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        this.state.saveRegistrationTime();
        this.state.recordPingSuccess(this.enabled);
    }
}
