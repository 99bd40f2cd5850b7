/*
 * When run, passes the stored throwable to the listener's onFailure, so the report can be posted
 * onto a queue.
 */
package app.push.registration;

public class FailureTask implements Runnable {

    public final PushRegistrationMachine machine;
    public final Throwable t;

    public FailureTask(PushRegistrationMachine machine, Throwable t) {
        this.machine = machine;
        this.t = t;
    }

    @Override
    public void run() {
        this.machine.listener.onFailure(this.t);
    }
}
