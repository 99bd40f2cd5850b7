/*
 * Routes the server's answer to a token delete back to the machine. Success queues a deregistered
 * event, and failure queues a deregistration error carrying the throwable.
 */
package app.push.registration;

import io.boxcar.push.rest.ServerProxy;

public class UnregisterCallback implements ServerProxy.SimpleCallback {

    public final UnregisterRequestTask requestTask;

    public UnregisterCallback(UnregisterRequestTask unregisterRequestTask) {
        this.requestTask = unregisterRequestTask;
    }

    @Override
    public void failed(Throwable t) {
        this.requestTask.machine.queueDeregistrationError(t);
    }

    @Override
    public void success() {
        this.requestTask.machine.queueDeregistered();
    }
}
