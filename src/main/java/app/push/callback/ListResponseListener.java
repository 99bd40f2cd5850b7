/*
 * Turns a JSON reply into a list of tag strings and passes it to the shared listener's
 * onTagsReceived.
 */
package app.push.callback;

import com.android.volley.Response;

import io.boxcar.push.rest.BXCServerException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListResponseListener implements Response.Listener<JSONObject> {
    public final ApiClient client;

    public ListResponseListener(ApiClient client) {
        this.client = client;
    }

    public void onResponse(JSONObject response) {
        response.toString();

        try {
            List<String> tags = new ArrayList<String>();

            // Tags come from the array under ok; for example, {"ok": ["a","b"]} yields [a, b], and
            // an empty array yields an empty list. A missing array or a non-string element throws,
            // and the catch broadcasts an invalid-format error instead.
            JSONArray arr = response.getJSONArray("ok");

            for (int i = 0; i < arr.length(); i++) {
                String tag = (String) arr.get(i);

                tags.add(tag);
            }

            client.listener.onTagsReceived(tags);

        } catch (Exception e) {
            client.broadcastError(new BXCServerException("Invalid json format."));
        }
    }
}
