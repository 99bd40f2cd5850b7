/*
 * Reports a failed device-token deletion. The converted error goes to the caller's callback
 * through deliverFailure when one was given, and otherwise to the shared listener.
 */
package app.push.callback;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.boxcar.push.rest.BXCServerException;
import io.boxcar.push.rest.ServerProxy;

public class DeleteTokenErrorListener implements Response.ErrorListener {

    public final ApiClient client;
    public final ServerProxy.SimpleCallback callback;

    public DeleteTokenErrorListener(ApiClient client, ServerProxy.SimpleCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.toString();

        BXCServerException e = client.toServerException(error);

        // The callback is null when deleteDeviceToken was called without one; the failure then
        // becomes onUnregisterFailed on the shared listener.
        if (callback != null) {
            client.deliverFailure(e, callback);
        } else {
            client.listener.onUnregisterFailed(e);
        }
    }
}
