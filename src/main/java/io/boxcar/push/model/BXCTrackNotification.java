package io.boxcar.push.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BXCTrackNotification {

	public enum State {
		active, background
	}

	public Date expires;

	public State state;

	public BXCNotification target;

	public BXCTrackNotification(BXCNotification target, State state,
			Date expires) {
		this.target = target;
		this.state = state;
		this.expires = expires;
	}

	/**
	 * Get the expiration date of the notification
	 * 
	 * @return The expiration date of the notification
	 */
	public Date getExpires() {
		return this.expires;
	}

	/**
	 * Get the notification state
	 * 
	 * @return The notification state
	 */
	public State getState() {
		return this.state;
	}

	/**
	 * Get the target of the push notification
	 * 
	 * @return The target of the push notification
	 */
	public BXCNotification getTarget() {
		return this.target;
	}

	/**
	 * target and expires must be non-null. Expiry is sent in seconds, for example 90000 ms becomes
	 * 90. The id key is omitted when the target has no id.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("state", state.toString());
		json.put("expires", expires.getTime() / 1000);

		String id = target.getId();
		if (id != null) {
			json.put("id", id);
		}

		return json;
	}

}
