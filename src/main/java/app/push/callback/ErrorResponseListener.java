package app.push.callback;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.boxcar.push.rest.BXCServerException;

public class ErrorResponseListener implements Response.ErrorListener {
	public final ApiClient handler;

	public ErrorResponseListener(ApiClient outer) {
		this.handler = outer;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		error.toString();
		// The Volley error is converted to a BXCServerException and broadcast to listeners as a
		// delivery failure.
		BXCServerException ex = this.handler.toServerException(error);
		this.handler.listener.onDeliveryFailed(ex);
	}
}
