package app.push.registration;

/**
 * Tells the machine's listener that processing has started.
 */
public class FinishedTask implements Runnable {

    public final PushRegistrationMachine machine;

    public FinishedTask(PushRegistrationMachine machine) {
        this.machine = machine;
    }

    @Override
    public void run() {
        this.machine.listener.onFinished();
    }
}
