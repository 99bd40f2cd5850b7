package app.push.callback;

import app.push.registration.PushRegistrationMachine;
import app.push.registration.RegisterRequestTask;
import app.push.registration.RegisterCallback;
import io.boxcar.push.model.BXCRegistration;
import io.boxcar.push.rest.ServerProxy;

public class RegistrationFailureRunnable implements Runnable {
	public final ServerProxy.RegistrationCallback listener;
	public final BXCRegistration registration;
	public final Throwable error;

	public RegistrationFailureRunnable(BaseServerProxy outer, ServerProxy.RegistrationCallback listener, BXCRegistration registration,
			Throwable error) {
		this.listener = listener;
		this.registration = registration;
		this.error = error;
	}

	@Override
	public void run() {
		// The listener must be a RegisterCallback. The failure is routed to its task's machine with the
		// task's registration, not to the listener.
		RegisterRequestTask task = ((RegisterCallback) listener).requestTask;
		PushRegistrationMachine.forwardRegistrationFailure(task.machine, task.registration, error);
	}
}
