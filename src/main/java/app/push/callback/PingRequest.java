/*
 * Text request used for pings; it adds the client's cache-key header to Volley's default headers.
 */
package app.push.callback;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class PingRequest extends StringRequest {

    public final ApiClient client;

    public PingRequest(ApiClient client, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.client = client;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copied into a HashMap because Volley's default headers map is empty and immutable, so
        // adding the key to it would throw.
        Map<String, String> headers = new HashMap<>(super.getHeaders());

        ApiClient.addCacheKeyHeader(this.client, headers);

        return headers;
    }
}
