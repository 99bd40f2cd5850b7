/*
 * Turns the server's reply to a registration into a queued success or failure on the machine,
 * always keyed to the registration held by the originating request task.
 */
package app.push.registration;

import io.boxcar.push.model.BXCRegistration;
import io.boxcar.push.rest.ServerProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterCallback implements ServerProxy.RegistrationCallback {

    public final RegisterRequestTask requestTask;

    public RegisterCallback(RegisterRequestTask requestTask) {
        this.requestTask = requestTask;
    }

    public void onRegistrationSucceeded(BXCRegistration registration, JSONObject jsonObject) {
        try {
            // Both tag arrays are required. If the deprecated_tags or subscribed_to key is
            // missing, a JSONException is thrown, and the outer catch reports it as a registration
            // failure.
            JSONArray jsonDeprecated = jsonObject.getJSONArray("deprecated_tags");
            String[] deprecatedTags = this.requestTask.machine.parseJsonArray(jsonDeprecated);
            JSONArray jsonSubscribed = jsonObject.getJSONArray("subscribed_to");
            String[] subscribedTags = this.requestTask.machine.parseJsonArray(jsonSubscribed);
            Long deviceId = null;
            // device_id is optional. If it is absent or unreadable, deviceId stays null and the
            // registration still succeeds.
            try {
                deviceId = jsonObject.getLong("device_id");
            } catch (Exception ignored) {
            }
            // Passes the request task's registration, not the one handed to this callback, with
            // the subscribed tags before the deprecated ones.
            this.requestTask.machine.queueRegistrationSuccess(this.requestTask.registration, subscribedTags, deprecatedTags, deviceId);
        } catch (JSONException e) {
            this.requestTask.machine.queueRegistrationFailure(this.requestTask.registration, e);
        }
    }
}
