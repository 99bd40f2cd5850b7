/*
 * Queued by BaseServerProxy.deliverFailure and run on its dispatcher, it hands the stored error to
 * the callback's failed method. The proxy argument is not kept.
 */
package app.push.callback;

import io.boxcar.push.rest.ServerProxy;

public class SimpleFailureRunnable implements Runnable {
	public final ServerProxy.SimpleCallback callback;
	public final Throwable error;

	public SimpleFailureRunnable(BaseServerProxy outer, ServerProxy.SimpleCallback callback, Throwable error) {
		this.callback = callback;
		this.error = error;
	}

	@Override
	public void run() {
		callback.failed(error);
	}
}
