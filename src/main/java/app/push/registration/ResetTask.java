package app.push.registration;

/**
 * Clears the stored device id, then records the device as unregistered.
 */
public class ResetTask implements Runnable {
    public final PushRegistrationMachine state;

    public ResetTask(PushRegistrationMachine state) {
        this.state = state;
    }

    @Override
    public void run() {
        this.state.saveDeviceId(null);
        this.state.recordUnregistered();
    }
}
