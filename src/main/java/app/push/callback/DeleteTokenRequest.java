/*
 * Text request used to delete the device token; it adds the client's cache-key header to Volley's
 * default headers.
 */
package app.push.callback;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class DeleteTokenRequest extends StringRequest {

    public final ApiClient client;

    public DeleteTokenRequest(ApiClient client, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.client = client;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copied into a HashMap because Volley's default header map is empty and immutable and
        // cannot take the extra entry.
        Map<String, String> headers = new HashMap<>(super.getHeaders());

        ApiClient.addCacheKeyHeader(this.client, headers);

        return headers;
    }
}
