/*
 * A server callback for a ping request. Either outcome is queued on the request task's machine,
 * tagged with that task's enabled flag, and a failure also passes its cause along.
 */
package app.push.registration;

import io.boxcar.push.rest.ServerProxy;

public class PingRequestCallback implements ServerProxy.SimpleCallback {
    public final PingRequestTask requestTask;

    public PingRequestCallback(PingRequestTask reportRequestTask) {
        this.requestTask = reportRequestTask;
    }

    @Override
    public void failed(Throwable t) {
        // The machine and the flag are read from the task when the reply arrives, not when this
        // callback is built.
        this.requestTask.machine.queuePingFailure(this.requestTask.enabled, t);
    }

    @Override
    public void success() {
        this.requestTask.machine.queuePingSuccess(this.requestTask.enabled);
    }
}
