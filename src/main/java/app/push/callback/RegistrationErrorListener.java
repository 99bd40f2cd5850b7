/*
 * Converts a failed registration request into a BXCServerException and hands it to
 * deliverRegistrationFailure, together with the registration it belongs to and the caller's
 * callback.
 */
package app.push.callback;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.boxcar.push.model.BXCRegistration;
import io.boxcar.push.rest.BXCServerException;
import io.boxcar.push.rest.ServerProxy;

public class RegistrationErrorListener implements Response.ErrorListener {

    public final ApiClient client;
    public final BXCRegistration registration;
    public final ServerProxy.RegistrationCallback callback;

    public RegistrationErrorListener(ApiClient client, BXCRegistration registration, ServerProxy.RegistrationCallback callback) {
        this.client = client;
        this.registration = registration;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.toString();

        // When the server replied, toServerException keeps the HTTP status and body, so the
        // failure report can carry the server's reason.
        BXCServerException e = client.toServerException(error);

        client.deliverRegistrationFailure(registration, e, callback);
    }
}
