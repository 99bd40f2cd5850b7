package app.push.callback;

import io.boxcar.push.rest.ServerProxy;

/**
 * Delivers one status code to one listener when posted on that listener's handler.
 */
public class IntCallbackRunnable implements Runnable {
	public final ServerProxy.ServerCallback listener;

	public final int code;

	public IntCallbackRunnable(ListenerBroadcaster outer, ServerProxy.ServerCallback listener, int code) {
		this.listener = listener;
		this.code = code;
	}

	@Override
	public void run() {
		this.listener.onStatusCode(this.code);
	}
}
