/*
 * Volley error listener: it turns each VolleyError into a BXCServerException through its ApiClient
 * and reports it as a delivery failure to the client's listener.
 */
package app.push.callback;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.boxcar.push.rest.BXCServerException;

public class ErrorResponseListener implements Response.ErrorListener {
	public final ApiClient client;

	public ErrorResponseListener(ApiClient client) {
		this.client = client;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		error.toString();
		BXCServerException ex = this.client.toServerException(error);
		this.client.listener.onDeliveryFailed(ex);
	}
}
