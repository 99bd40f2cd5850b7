/*
 * Reports a failed tracking request by converting the error with toServerException. It then calls
 * the shared listener's onTrackFailed with the notification that was being tracked, so the
 * receiver knows which one failed.
 */
package app.push.callback;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.boxcar.push.model.BXCTrackNotification;
import io.boxcar.push.rest.BXCServerException;

public class TrackErrorListener implements Response.ErrorListener {

    public final ApiClient client;
    public final BXCTrackNotification notification;

    public TrackErrorListener(ApiClient client, BXCTrackNotification notification) {
        this.client = client;
        this.notification = notification;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.toString();

        BXCServerException e = client.toServerException(error);

        client.listener.onTrackFailed(notification, e);
    }
}
