package app.push.callback;

import app.push.registration.RegisterCallback;
import io.boxcar.push.model.BXCRegistration;
import io.boxcar.push.rest.ServerProxy;

import org.json.JSONObject;

public class RegistrationSuccessRunnable implements Runnable {
	public final ServerProxy.RegistrationCallback listener;
	public final BXCRegistration registration;
	public final JSONObject response;

	public RegistrationSuccessRunnable(BaseServerProxy outer, ServerProxy.RegistrationCallback listener, BXCRegistration registration,
			JSONObject response) {
		this.listener = listener;
		this.registration = registration;
		this.response = response;
	}

	/**
	 * The listener must be a RegisterCallback. Any other RegistrationCallback fails with
	 * ClassCastException when this runs on the dispatcher.
	 */
	@Override
	public void run() {
		((RegisterCallback) listener).onRegistrationSucceeded(registration, response);
	}
}
