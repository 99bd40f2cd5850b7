/*
 * Reports a successful token deletion. The reply text is not read; only its arrival matters.
 */
package app.push.callback;

import com.android.volley.Response;

import io.boxcar.push.rest.ServerProxy;

public class DeleteTokenResponseListener implements Response.Listener<String> {

    public final ApiClient client;
    public final ServerProxy.SimpleCallback callback;

    public DeleteTokenResponseListener(ApiClient client, ServerProxy.SimpleCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response) {
        // With no caller callback, success is reported as onSuccess on the shared listener.
        if (callback != null) {
            client.deliverSuccess(callback);
        } else {
            client.listener.onSuccess();
        }
    }
}
