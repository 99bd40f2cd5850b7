/*
 * Volley error listener for badge fetches: it converts the error with the client's
 * toServerException and reports it to the shared listener's onCreateFailed.
 */
package app.push.callback;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.boxcar.push.rest.BXCServerException;

public class BadgeFetchErrorListener implements Response.ErrorListener {
    public final ApiClient client;

    public BadgeFetchErrorListener(ApiClient client) {
        this.client = client;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.toString();

        BXCServerException e = client.toServerException(error);

        client.listener.onCreateFailed(e);
    }
}
