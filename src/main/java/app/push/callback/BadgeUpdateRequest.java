/*
 * JSON request used for badge updates; it adds the client's cache-key header to Volley's default
 * headers.
 */
package app.push.callback;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BadgeUpdateRequest extends JsonObjectRequest {

    public final ApiClient client;

    public BadgeUpdateRequest(ApiClient client, int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.client = client;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A mutable copy is needed because Volley's default headers map is empty and immutable, so
        // adding the header to it would throw.
        Map<String, String> headers = new HashMap<>(super.getHeaders());

        ApiClient.addCacheKeyHeader(this.client, headers);

        return headers;
    }
}
