/*
 * Posted by ListenerBroadcaster.onStatusCode to one listener's handler; when run, it passes the
 * stored code to that listener's onStatusCode.
 */
package app.push.callback;

import io.boxcar.push.rest.ServerProxy;

public class StatusCodeNotifier implements Runnable {
	public final ServerProxy.ServerCallback listener;

	public final int code;

	public StatusCodeNotifier(ListenerBroadcaster outer, ServerProxy.ServerCallback listener, int code) {
		this.listener = listener;
		this.code = code;
	}

	@Override
	public void run() {
		this.listener.onStatusCode(this.code);
	}
}
