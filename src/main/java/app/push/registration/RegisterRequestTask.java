package app.push.registration;

import android.content.Context;

import app.push.callback.ApiClient;

import io.boxcar.push.model.BXCRegistration;
import io.boxcar.push.rest.BXCServerException;

/**
 * Sends the device registration request. The server must be an ApiClient, or the cast throws
 * ClassCastException.
 */
public class RegisterRequestTask implements Runnable {

    public final PushRegistrationMachine state;
    public final Context context;
    public final BXCRegistration registration;

    public RegisterRequestTask(PushRegistrationMachine machine, Context context, BXCRegistration registration) {
        this.state = machine;
        this.context = context;
        this.registration = registration;
    }

    @Override
    public void run() {
        try {
            ((ApiClient) this.state.server).registerDevice(this.context, this.registration, new TagsCallback(this));
        } catch (BXCServerException ex) {
            this.state.recordRegistrationFailure(this.registration, ex);
        }
    }
}
