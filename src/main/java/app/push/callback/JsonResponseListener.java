package app.push.callback;

import com.android.volley.Response;

import org.json.JSONObject;

public class JsonResponseListener implements Response.Listener<JSONObject> {
	public final ApiClient handler;

	public JsonResponseListener(ApiClient outer) {
		this.handler = outer;
	}

	@Override
	public void onResponse(JSONObject response) {
		response.toString();

		// Any JSON response is reported to listeners as onFinished, whatever its content.
		this.handler.listener.onFinished();
	}
}
