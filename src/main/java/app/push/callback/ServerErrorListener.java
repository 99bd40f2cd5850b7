/*
 * Volley error listener that converts the error with toServerException and reports it to the
 * shared listener as a sync failure.
 */
package app.push.callback;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.boxcar.push.rest.BXCServerException;

public class ServerErrorListener implements Response.ErrorListener {
    public final ApiClient client;

    public ServerErrorListener(ApiClient client) {
        this.client = client;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.toString();

        BXCServerException e = client.toServerException(error);

        client.listener.onSyncFailed(e);
    }
}
