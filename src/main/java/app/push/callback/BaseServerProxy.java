/*
 * Abstract base for a push-server proxy. It holds the connection settings, a TaskQueue dispatcher
 * and a weak map from listeners to handlers. Results reach callers in one of two ways. Per-call
 * SimpleCallback and RegistrationCallback results are wrapped in runnables and queued on the
 * dispatcher. General events go to `listener`, a ListenerBroadcaster that posts them to every
 * registered listener's handler. updateRegistration signs the registration body and builds a URL
 * with buildSignedUrl, so scheme, host, port, clientKey, signingKey and deviceToken must be set
 * before it is called.
 */
package app.push.callback;

import android.os.Handler;
import android.util.Log;

import app.push2.CryptoUtil;
import app.taskqueue.TaskQueue;
import io.boxcar.push.dispatch.TaskQueueException;
import io.boxcar.push.model.BXCRegistration;
import io.boxcar.push.rest.BXCServerException;
import io.boxcar.push.rest.ServerProxy;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseServerProxy implements ServerProxy {
	/**
	 * The broadcaster reads lock and listenerHandlers from this proxy each time an event fires,
	 * not when it is built, so the order of these field initializers does not matter.
	 */
	public ServerCallback listener = new ListenerBroadcaster(this);
	/**
	 * addListener and every ListenerBroadcaster method synchronize on this one object.
	 */
	public final Object lock = new Object();
	/**
	 * Keys are held weakly, so a listener that nothing else references drops out of broadcasts.
	 * Each listener maps to the Handler its notifications are posted to.
	 */
	public final WeakHashMap<ServerCallback, Handler> listenerHandlers = new WeakHashMap<ServerCallback, Handler>();

	public TaskQueue dispatcher;
	public String scheme;
	public Long deviceId;
	public String deviceToken;
	public String host;
	/**
	 * A port of 0 or below leaves the port out of the URL built by buildSignedUrl.
	 */
	public int port;
	public String clientKey;
	public String signingKey;

	public BaseServerProxy() {
		try {
			dispatcher = new TaskQueue();
		} catch (InterruptedException e) {
			// TaskQueue's constructor can throw InterruptedException, which is rethrown unchecked,
			// so construction fails instead of leaving the dispatcher null.
			throw new RuntimeException("Unable to initialize local dispatcher", e);
		}
	}

	public void addListener(ServerCallback newListener) {
		synchronized (lock) {
			// Adding the same listener again replaces its handler, so it is still notified only
			// once per event.
			listenerHandlers.put(newListener, dispatcher.getHandler());
		}
	}

	public void broadcastError(Throwable t) {
		listener.onSyncFailed(t);
	}

	public void setDeviceToken(String newToken) {
		deviceToken = newToken;
	}

	public void setDeviceId(Long id) {
		deviceId = id;
	}

	public void broadcastFailure(Throwable t) {
		listener.onCreateFailed(t);
	}

	/**
	 * If enqueueing fails, the error is only logged and the callback is never called.
	 */
	public void deliverSuccess(final SimpleCallback callback)
	{
		SimpleSuccessRunnable runnable = new SimpleSuccessRunnable(this, callback);
		try {
			dispatcher.enqueue(runnable);
		} catch (TaskQueueException ex) {
			Log.e("BXCF", "Error running simple callback", ex);
		}
	}

	public void deliverFailure(final Throwable t,
			final SimpleCallback callback) {
		SimpleFailureRunnable runnable = new SimpleFailureRunnable(this, callback, t);
		try {
			dispatcher.enqueue(runnable);
		} catch (TaskQueueException ex) {
			Log.e("BXCF", "Error running simple callback", ex);
		}
	}

	/**
	 * With a callback, delivery is queued on the dispatcher; RegistrationSuccessRunnable casts the
	 * callback to RegisterCallback, so it must be one. Without a callback, every registered
	 * listener is notified instead.
	 */
	public void deliverRegistration(final BXCRegistration registration,
			final JSONObject registrationResponse, final RegistrationCallback callback)
	{
		if (callback != null)
		{
			RegistrationSuccessRunnable runnable = new RegistrationSuccessRunnable(this, callback, registration, registrationResponse);
			try {
				dispatcher.enqueue(runnable);
			} catch (TaskQueueException ex) {
				Log.e("BXCF", "Error running simple callback", ex);
			}
		} else {
			listener.onRegistrationSucceeded(registration, registrationResponse);
		}
	}

	/**
	 * The parameter `listener` shadows the field, so the broadcaster is reached through
	 * this.listener. The queued runnable reports to the callback's task machine with the task's
	 * own registration, not the one passed here.
	 */
	public void deliverRegistrationFailure(final BXCRegistration registration,
			final Throwable t, final RegistrationCallback listener) {
		if (listener != null)
		{
			RegistrationFailureRunnable runnable = new RegistrationFailureRunnable(this, listener, registration, t);
			try {
				dispatcher.enqueue(runnable);
			} catch (TaskQueueException ex) {
				Log.e("BXCF", "Error running simple callback", ex);
			}
		} else {
			this.listener.onRegistrationFailed(registration, t);
		}
	}

	/**
	 * Only builds and returns the signed URL; nothing is sent. The signature covers the PUT
	 * method, the host, the path and the JSON text of info, for example the path
	 * "/api/device_tokens/a+b" for the token "a b".
	 */
	public String updateRegistration(BXCRegistration info) throws BXCServerException
	{
			String function;
			try {
				function = "/api/device_tokens/"
						+ URLEncoder.encode(this.deviceToken, "utf-8");
				JSONObject registrationJson = info.toJSON();
				String signature = CryptoUtil.sign("PUT", this.host, function, registrationJson.toString(), this.signingKey);
				return buildSignedUrl(function, signature);
			} catch (UnsupportedEncodingException ex) {
				throw new BXCServerException(ex);
			} catch (JSONException e) {
				throw new BXCServerException(e);
			}
	}

	public final String buildSignedUrl(String function, String signature) {
		String requestUrl;
		if (this.port > 0) {
			requestUrl = String.format("%s://%s:%s%s?clientkey=%s&signature=%s", new Object[]{this.scheme, this.host, Integer.valueOf(this.port), function, this.clientKey, signature });
		} else {
			requestUrl = String.format("%s://%s%s?clientkey=%s&signature=%s", new Object[]{this.scheme, this.host, function, this.clientKey, signature });
		}
		return requestUrl;
	}
}
