package app.push.registration;

/**
 * Records a ping failure with the enabled flag that was pinged.
 */
public class FailureReportTask implements Runnable {

    public final PushRegistrationMachine state;
    public final boolean mEnabled;
    public final Throwable mCause;

    public FailureReportTask(PushRegistrationMachine machine, boolean enabled, Throwable cause) {
        this.state = machine;
        this.mEnabled = enabled;
        this.mCause = cause;
    }

    @Override
    public void run() {
        this.state.recordPingFailure(this.mEnabled, this.mCause);
    }
}
