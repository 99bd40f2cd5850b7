/*
 * Raw Volley listener: the string response is cast but not passed on, and each response signals
 * onCancelled on the client's listener.
 */
package app.push.callback;

import com.android.volley.Response;

public class StringResponseListener implements Response.Listener {
	public final ApiClient client;

	public StringResponseListener(ApiClient client) {
		this.client = client;
	}

	@Override
	public void onResponse(Object response) {
		String responseString = (String) response;

		this.client.listener.onCancelled();
	}
}
