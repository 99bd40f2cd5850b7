package app.push.registration;

/**
 * Records a deregistration error when run.
 */
public class ReportErrorTask implements Runnable {

    public final PushRegistrationMachine state;
    public final Throwable cause;

    public ReportErrorTask(PushRegistrationMachine state, Throwable cause) {
        this.state = state;
        this.cause = cause;
    }

    @Override
    public void run() {
        this.state.recordDeregistrationError(this.cause);
    }
}
