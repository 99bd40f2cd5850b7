/*
 * A Runnable that, when run, first clears the machine's saved device id (saving null), then
 * records the machine as unregistered.
 */
package app.push.registration;

public class DeregisteredTask implements Runnable {
    public final PushRegistrationMachine machine;

    public DeregisteredTask(PushRegistrationMachine machine) {
        this.machine = machine;
    }

    @Override
    public void run() {
        this.machine.saveDeviceId(null);
        this.machine.recordUnregistered();
    }
}
