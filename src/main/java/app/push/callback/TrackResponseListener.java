/*
 * Reports a successful tracking request to the shared listener with the notification that was
 * sent. The JSON reply itself is not used.
 */
package app.push.callback;

import com.android.volley.Response;

import io.boxcar.push.model.BXCTrackNotification;

import org.json.JSONObject;

public class TrackResponseListener implements Response.Listener<JSONObject> {

    public final ApiClient client;
    public final BXCTrackNotification notification;

    public TrackResponseListener(ApiClient client, BXCTrackNotification notification) {
        this.client = client;
        this.notification = notification;
    }

    @Override
    public void onResponse(JSONObject response) {
        response.toString();

        client.listener.onTrackSucceeded(notification);
    }
}
