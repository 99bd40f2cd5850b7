package app.push.registration;

import android.content.Context;

import app.push.callback.ApiClient;

import io.boxcar.push.rest.BXCServerException;

/**
 * Sends the device token delete request. The server must be an ApiClient.
 */
public class UnregisterRequestTask implements Runnable {
    public final PushRegistrationMachine state;
    public final Context context;

    public UnregisterRequestTask(PushRegistrationMachine machine, Context context) {
        this.state = machine;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            ((ApiClient) this.state.server).deleteDeviceToken(this.context, new UnregisterCallback(this));
        } catch (BXCServerException e) {
            this.state.recordDeregistrationError(e);
        }
    }
}
