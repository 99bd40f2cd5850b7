/*
 * When run, passes the stored throwable to the listener's onError, so the call can be posted onto
 * a queue.
 */
package app.push.registration;

public class ErrorTask implements Runnable {
    public final PushRegistrationMachine machine;
    public final Throwable t;

    public ErrorTask(PushRegistrationMachine machine, Throwable t) {
        this.machine = machine;
        this.t = t;
    }

    @Override
    public void run() {
        this.machine.listener.onError(this.t);
    }
}
