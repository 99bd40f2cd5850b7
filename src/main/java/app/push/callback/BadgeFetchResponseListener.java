/*
 * Reads the badge count from a successful fetch reply and passes it to the shared listener.
 */
package app.push.callback;

import com.android.volley.Response;

import io.boxcar.push.rest.BXCServerException;

import org.json.JSONObject;

public class BadgeFetchResponseListener implements Response.Listener<JSONObject> {

    public final ApiClient client;

    public BadgeFetchResponseListener(ApiClient client) {
        this.client = client;
    }

    public void onResponse(JSONObject response) {
        response.toString();

        try {
            // The count is the integer under ok; for example, {"ok": 4} gives 4. A missing or
            // non-numeric value lands in the catch and is broadcast as an invalid-format failure.
            int count = response.getInt("ok");

            client.listener.onStatusCode(count);

        } catch (Exception e) {
            client.broadcastFailure(new BXCServerException("Invalid json format."));
        }
    }
}
