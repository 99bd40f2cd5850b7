/*
 * Reports a successful ping, through deliverSuccess when a callback exists and otherwise as
 * onStarted on the shared listener. The reply body is not examined.
 */
package app.push.callback;

import com.android.volley.Response;

import io.boxcar.push.rest.ServerProxy;

public class PingResponseListener implements Response.Listener<String> {

    public final ApiClient client;
    public final ServerProxy.SimpleCallback callback;

    public PingResponseListener(ApiClient client, ServerProxy.SimpleCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response) {
        if (callback != null) {
            client.deliverSuccess(callback);
        } else {
            client.listener.onStarted();
        }
    }
}
