/*
 * Reports a failed ping as a converted BXCServerException. The error goes to the caller's callback
 * through deliverFailure when one exists, and otherwise to the shared listener.
 */
package app.push.callback;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.boxcar.push.rest.BXCServerException;
import io.boxcar.push.rest.ServerProxy;

public class PingErrorListener implements Response.ErrorListener {

    public final ApiClient client;
    public final ServerProxy.SimpleCallback callback;

    public PingErrorListener(ApiClient client, ServerProxy.SimpleCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.toString();

        BXCServerException e = client.toServerException(error);

        if (callback != null) {
            client.deliverFailure(e, callback);
        } else {
            // With no caller callback, the ping failure is reported as a network error on the
            // shared listener.
            client.listener.onNetworkError(e);
        }
    }
}
