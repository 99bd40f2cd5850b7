package app.push.registration;

import android.content.Context;

import io.boxcar.push.rest.BXCServerException;

/**
 * Sends a ping. The enabled flag is not part of the call; it is only handed back with the ping's
 * outcome.
 */
public class PingRequestTask implements Runnable {

    public final PushRegistrationMachine machine;
    public final Context context;
    public final boolean enabled;

    public PingRequestTask(PushRegistrationMachine machine, Context context, boolean enabled) {
        this.machine = machine;
        this.context = context;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        try {
            this.machine.server.ping(this.context, new PingRequestCallback(this));
        } catch (BXCServerException e) {
            this.machine.recordPingFailure(this.enabled, e);
        }
    }
}
