/*
 * Carries a deregistration failure's cause to the registration machine; run() hands it to
 * recordDeregistrationError, so the recording happens on whichever thread executes the task.
 */
package app.push.registration;

/**
 * Records a deregistration error when run.
 */
public class DeregistrationErrorTask implements Runnable {

    public final PushRegistrationMachine machine;
    public final Throwable cause;

    public DeregistrationErrorTask(PushRegistrationMachine machine, Throwable cause) {
        this.machine = machine;
        this.cause = cause;
    }

    @Override
    public void run() {
        this.machine.recordDeregistrationError(this.cause);
    }
}
