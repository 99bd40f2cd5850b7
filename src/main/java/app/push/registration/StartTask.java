package app.push.registration;

/**
 * Tells the machine's listener that processing has started.
 */
public class StartTask implements Runnable {

    public final PushRegistrationMachine machine;

    public StartTask(PushRegistrationMachine machine) {
        this.machine = machine;
    }

    @Override
    public void run() {
        this.machine.listener.onFinished();
    }
}
