/*
 * Queued by BaseServerProxy.deliverSuccess; when the dispatcher runs it, it calls success on the
 * stored callback.
 */
package app.push.callback;

import io.boxcar.push.rest.ServerProxy;

public class SimpleSuccessRunnable implements Runnable {
	public final ServerProxy.SimpleCallback callback;

	public SimpleSuccessRunnable(BaseServerProxy outer, ServerProxy.SimpleCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.success();
	}
}
