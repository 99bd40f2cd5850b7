package app.push.registration;

import android.content.Context;

import app.push.callback.ApiClient;

import io.boxcar.push.rest.BXCServerException;

/**
 * Sends a ping. The enabled flag is not part of the call; it is only handed back with the ping's
 * outcome.
 */
public class ReportRequestTask implements Runnable {

    public final PushRegistrationMachine state;
    public final Context context;
    public final boolean enabled;

    public ReportRequestTask(PushRegistrationMachine machine, Context context, boolean enabled) {
        this.state = machine;
        this.context = context;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        try {
            ((ApiClient) this.state.server).ping(this.context, new ReportCallback(this));
        } catch (BXCServerException e) {
            this.state.recordPingFailure(this.enabled, e);
        }
    }
}
