/*
 * Sends this device's push-service API calls through a Volley request queue. Most operations build
 * a path from the URL-encoded device token. They sign the HTTP method, host, path and body with
 * the signing key, swap the signed URL in for the plain path, and queue a request subclass that
 * adds the cache-key header. Registration instead takes its URL from updateRegistration. Paired
 * listener objects, each built with this client, receive the outcome and route it either to the
 * caller's callback or to the shared listener, using toServerException to turn Volley errors into
 * BXCServerException.
 */
package app.push.callback;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import app.push2.CryptoUtil;

import io.boxcar.push.BXCException;
import io.boxcar.push.model.BXCRegistration;
import io.boxcar.push.model.BXCTrackNotification;
import io.boxcar.push.rest.BXCServerException;
import io.boxcar.push.rest.ErrorResponse;
import io.boxcar.push.rest.ServerProxy;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queue based implementation of the Server Proxy.
 * Outbound HTTP Requests are handled by a dedicated
 * background thread and HTTP communication is done
 * asynchronously (To avoid blocking the UI Thread).
 */
public class ApiClient extends BaseServerProxy {

    /**
     * Created once in the constructor and shared by every operation. Volley does the network work
     * off the calling thread and hands results back to the listeners.
     */
    public RequestQueue requestQueue;

    /**
     * Attached to every request this client queues.
     */
    public RetryPolicy retryPolicy;

    /**
     * Stores the connection settings and keys in the inherited fields that the signing and URL
     * code reads. The Context is only used to create the request queue.
     */
    public ApiClient(String scheme, String host, int port, String clientKey, String signingKey, Context context) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.clientKey = clientKey;
        this.signingKey = signingKey;

        // Volley DefaultRetryPolicy arguments: 5000 ms initial timeout, 3 retries and a backoff
        // multiplier of 1.0. After each failed attempt Volley adds the current timeout times the
        // multiplier, so up to four attempts run with timeouts of 5000, 10000, 20000 and 40000 ms.
        this.retryPolicy = new DefaultRetryPolicy(5000, 3, 1.0f);

        this.requestQueue = Volley.newRequestQueue(context);
    }

    /** Send a request to registerDevice with Boxcar for device */
    @Override
    public void registerDevice(Context context, final BXCRegistration registration, final ServerProxy.RegistrationCallback callback) throws BXCServerException {
        String url = null;
        JSONObject payload = null;

        try {
            // The body is serialised before the URL is built. A JSONException from either step
            // reaches the caller as a BXCServerException, and nothing is queued.
            payload = registration.toJSON();

            url = updateRegistration(registration);

        } catch (JSONException e) {
            throw new BXCServerException(e);
        }

        // Sent as a PUT with the registration JSON as the body. Both listeners keep the
        // registration and the callback so the outcome can be reported against this registration.
        RegistrationRequest request = new RegistrationRequest(ApiClient.this, Request.Method.PUT, url, payload, new RegistrationResponseListener(ApiClient.this, registration, callback), new RegistrationErrorListener(ApiClient.this, registration, callback));

        String message = "Registration payload: " + payload;

        request.setRetryPolicy(retryPolicy);

        // The call is asynchronous: this method returns once the request is queued, and results
        // arrive only through the listeners.
        requestQueue.add(request);
    }

    @Override
    public void updateBadge(Context context, final int badge) throws BXCServerException {
        // Computed once so that the body that is signed and the body that is sent carry the same
        // expires value.
        Date expires = CryptoUtil.expirationDate(30000L);

        String url = null;
        JSONObject payload = null;
        try {
            // deviceToken must be set, because URLEncoder.encode throws NullPointerException on
            // null and this method does not check first. UTF-8 is always supported, so the
            // UnsupportedEncodingException branch only satisfies the checked exception.
            url = "/api/badge/" + URLEncoder.encode(deviceToken, "utf-8");

            payload = new JSONObject();
            // Date.getTime is in milliseconds, and dividing by 1000 gives whole seconds; for
            // example, 1999 ms becomes 1.
            payload.put("expires",  (expires.getTime() / 1000L) );
            payload.put("count", badge);

            // The signature covers the method, the host, the path and the exact JSON text of the
            // body, so the body that is sent must serialise to the same string.
            String signature = CryptoUtil.sign("PUT", this.host, url, payload.toString(), this.signingKey);

            // The signed URL replaces the plain path and is the address the request is sent to.
            url = buildSignedUrl(url, signature);

        } catch (UnsupportedEncodingException e) {
            throw new BXCServerException(e);
        } catch (JSONException e) {
            throw new BXCServerException(e);
        }

        try {
            payload = new JSONObject();
            payload.put("expires",  (expires.getTime() / 1000L) );
            payload.put("count", badge);
        } catch (JSONException e) {
            throw new BXCServerException(e);
        }

        // Success goes to a generic JSON listener. Failure goes to BadgeUpdateErrorListener, which
        // reports to the shared listener's onFailure.
        BadgeUpdateRequest request = new BadgeUpdateRequest(ApiClient.this, Request.Method.PUT, url, payload, new JsonResponseListener(ApiClient.this), new BadgeUpdateErrorListener(ApiClient.this));

        request.setRetryPolicy(retryPolicy);

        requestQueue.add(request);
    }

    @Override
    public void fetchBadge(Context context) throws BXCServerException {
        String url = null;
        JSONObject payload = null;
        try {
            url = "/api/badge/" + URLEncoder.encode(deviceToken, "utf-8");

            // A GET has no body, so an empty string is signed in its place.
            String signature = CryptoUtil.sign("GET", this.host, url, "", this.signingKey);

            url = buildSignedUrl(url, signature);

        } catch (UnsupportedEncodingException e) {
            throw new BXCServerException(e);
        }

        // A null JSON body makes JsonObjectRequest send no request body.
        // BadgeFetchResponseListener reads the count from the ok field of the reply.
        BadgeFetchRequest request = new BadgeFetchRequest(ApiClient.this, Request.Method.GET, url, payload, new BadgeFetchResponseListener(ApiClient.this), new BadgeFetchErrorListener(ApiClient.this));

        request.setRetryPolicy(retryPolicy);

        requestQueue.add(request);
    }

    @Override
    public void resetBadge(Context context) throws BXCServerException {
        String url = null;
        try {
            url = "/api/reset_badge/" + URLEncoder.encode(this.deviceToken, "utf-8");

            String signature = CryptoUtil.sign("GET", this.host, url, "", signingKey);

            url = buildSignedUrl(url, signature);

        } catch (UnsupportedEncodingException e) {
            throw new BXCServerException(e);
        }

        // The reply is taken as text and handed to StringResponseListener; errors go to
        // ErrorResponseListener.
        AuthenticatedStringRequest request = new AuthenticatedStringRequest(ApiClient.this, Request.Method.GET, url, new StringResponseListener(ApiClient.this), new ErrorResponseListener(ApiClient.this));

        request.setRetryPolicy(retryPolicy);

        requestQueue.add(request);
    }

    @Override
    public void ping(Context context, final ServerProxy.SimpleCallback callback) throws BXCServerException {
        // Only ping checks the token first. Without a token it reports failure through
        // deliverFailure and queues nothing, so no encoding exception is thrown.
        if (deviceToken == null) {
            deliverFailure(new BXCException("No device token assigned. Not linked with server"), callback);
            return;
        }

        String url = null;
        try {
            url = "/api/ping/" + URLEncoder.encode(deviceToken, "utf-8");

            String signature = CryptoUtil.sign("GET", this.host, url, "", signingKey);

            url = buildSignedUrl(url, signature);

        } catch (UnsupportedEncodingException e) {
            throw new BXCServerException(e);
        }

        // The callback may be null, in which case the ping listeners report to the shared listener
        // instead, through onStarted or onNetworkError.
        PingRequest request = new PingRequest(ApiClient.this, Request.Method.GET, url, new PingResponseListener(ApiClient.this, callback), new PingErrorListener(ApiClient.this, callback));

        request.setRetryPolicy(retryPolicy);

        requestQueue.add(request);
    }

    @Override
    public void deleteDeviceToken (Context context, final ServerProxy.SimpleCallback callback) throws BXCServerException {
        String url = null;
        try {
            url = "/api/device_tokens/" + URLEncoder.encode(deviceToken, "utf-8");

            // Signed as a DELETE with an empty body.
            String signature = CryptoUtil.sign("DELETE", this.host, url, "", signingKey);

            url = buildSignedUrl(url, signature);

        } catch (UnsupportedEncodingException e) {
            throw new BXCServerException(e);
        }

        // With a null callback, the listeners fall back to the shared listener's onSuccess or
        // onUnregisterFailed.
        DeleteTokenRequest request =
                new DeleteTokenRequest(ApiClient.this, Request.Method.DELETE, url, new DeleteTokenResponseListener(ApiClient.this, callback),
                        new DeleteTokenErrorListener(ApiClient.this, callback));

        String message = "Deleting device from Push Service: " + url;
        request.setRetryPolicy(retryPolicy);

        requestQueue.add(request);
    }

    @Override
    public void trackNotification(Context context, final BXCTrackNotification notification) throws BXCServerException {
        String url = null;
        JSONObject payload = null;
        try {
            url = "/api/receive/" + URLEncoder.encode(this.deviceToken, "utf-8");

            payload = notification.toJSON();

            // Sent as a POST, signed over the notification's JSON text; deviceToken must be
            // non-null for the encoding step.
            String signature = CryptoUtil.sign("POST", this.host, url, payload.toString(), this.signingKey);

            url = buildSignedUrl(url, signature);

        } catch (UnsupportedEncodingException e) {
            throw new BXCServerException(e);
        } catch (JSONException e) {
            throw new BXCServerException(e);
        }

        try {
            payload = notification.toJSON();
        } catch (JSONException e) {
            throw new BXCServerException(e);
        }

        // Success and failure both reach the shared listener with the notification attached, so it
        // can tell which notification the result belongs to.
        TrackRequest request = new TrackRequest(ApiClient.this, Request.Method.POST, url, payload, new TrackResponseListener(ApiClient.this, notification), new TrackErrorListener(ApiClient.this, notification));

        String message = "Tracking payload: " + payload;
        request.setRetryPolicy(retryPolicy);

        requestQueue.add(request);
    }

    /**
     * Converts Volley based Exceptions to Native Server Exceptions
     * @param exception Volley Specific Exception
     * @return a Native Server Exception
     */
    public final BXCServerException toServerException(VolleyError exception) {
        // Grab the network response if present
        NetworkResponse networkResponse = exception.networkResponse;

        // If the response has been included convert it to
        // something that we can use to build more meaningful errors
        if (networkResponse != null) {
            // Keeps the status code, the raw body bytes, the headers and the not-modified flag so
            // receivers can inspect the server's reply.
            ErrorResponse errorResponse = new ErrorResponse(networkResponse.statusCode, networkResponse.data, networkResponse.headers, networkResponse.notModified);

            return new BXCServerException(exception.getMessage(), exception, errorResponse);
        } else {
            // No HTTP reply came back, as with a timeout or no connection, so only the message and
            // the cause are kept.
            return new BXCServerException(exception.getMessage(), exception);
        }
    }


    /**
     * Adds the Bxc-Cache-Key header from the client's deviceId and leaves the map untouched when
     * deviceId is null. The map passed in must be mutable.
     */
    public static void addCacheKeyHeader(ApiClient client, Map<String, String> params) {
        if (client.deviceId != null) {
            params.put("Bxc-Cache-Key", client.deviceId.toString());
        }
    }

}
