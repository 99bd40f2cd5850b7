package app.push.callback;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class AuthenticatedStringRequest extends StringRequest {
	public AuthenticatedStringRequest(ApiClient client, int method, String url,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {

		super(method, url, listener, errorListener);

		this.client = client;
	}

	public final ApiClient client;

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> signedHeaders = new HashMap<>(super.getHeaders());
		// Volley calls this each time it builds the request headers. The cache key header is added
		// to a copy of the map that StringRequest returns.
		ApiClient.addCacheKeyHeader(this.client, signedHeaders);
		return signedHeaders;
	}
}
