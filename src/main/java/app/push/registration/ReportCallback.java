package app.push.registration;

import io.boxcar.push.rest.ServerProxy;

/**
 * Passes the request's enabled flag on to both outcomes of the ping.
 */
public class ReportCallback implements ServerProxy.SimpleCallback {
    public final ReportRequestTask requestTask;

    public ReportCallback(ReportRequestTask reportRequestTask) {
        this.requestTask = reportRequestTask;
    }

    @Override
    public void failed(Throwable t) {
        this.requestTask.state.queuePingFailure(this.requestTask.enabled, t);
    }

    @Override
    public void success() {
        this.requestTask.state.queueSetEnabled(this.requestTask.enabled);
    }
}
