package app.push.callback;

import com.android.volley.Response;

public class StringResponseListener implements Response.Listener {
	public final ApiClient handler;

	public StringResponseListener(ApiClient outer) {
		this.handler = outer;
	}

	@Override
	public void onResponse(Object response) {
		String responseString = (String) response;

		// Any successful string response is reported to listeners as onCancelled.
		this.handler.listener.onCancelled();
	}
}
