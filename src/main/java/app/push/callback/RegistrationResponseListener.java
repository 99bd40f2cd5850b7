/*
 * Passes a successful registration reply, unchanged, to the client's deliverRegistration, together
 * with the registration that was sent and the caller's callback.
 */
package app.push.callback;

import com.android.volley.Response;

import io.boxcar.push.model.BXCRegistration;
import io.boxcar.push.rest.ServerProxy;

import org.json.JSONObject;

public class RegistrationResponseListener implements Response.Listener<JSONObject> {
    public final ApiClient client;
    public final BXCRegistration registration;
    public final ServerProxy.RegistrationCallback callback;

    public RegistrationResponseListener(ApiClient client, BXCRegistration registration, ServerProxy.RegistrationCallback callback) {
        this.client = client;
        this.registration = registration;
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        response.toString();

        // Pairing the sent registration with the reply lets the receiver match the server's answer
        // to its request.
        client.deliverRegistration(registration, response, callback);
    }
}
