package app.push.registration;

/**
 * Tells the machine's listener that unregistering has finished.
 */
public class UnregisterFinishedTask implements Runnable {

    public final PushRegistrationMachine machine;

    public UnregisterFinishedTask(PushRegistrationMachine machine) {
        this.machine = machine;
    }

    @Override
    public void run() {
        this.machine.listener.onFinished();
    }
}
