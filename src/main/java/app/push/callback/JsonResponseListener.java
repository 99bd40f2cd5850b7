/*
 * Volley JSON success listener: the response content is not passed on, and each success only
 * signals onFinished on the client's listener.
 */
package app.push.callback;

import com.android.volley.Response;

import org.json.JSONObject;

public class JsonResponseListener implements Response.Listener<JSONObject> {
	public final ApiClient client;

	public JsonResponseListener(ApiClient client) {
		this.client = client;
	}

	@Override
	public void onResponse(JSONObject response) {
		response.toString();

		this.client.listener.onFinished();
	}
}
