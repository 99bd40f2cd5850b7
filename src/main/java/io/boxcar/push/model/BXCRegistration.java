/*
 * Holds a device's push registration settings and turns them into two forms: a JSON object for the
 * registration request, which toString also uses, and a Parcel. All constructors funnel into the
 * nine-argument one, which also fixes sdkVersion. writeToParcel and the Parcel constructor must
 * handle the same fields in the same order, with a null string sent as an empty one.
 */
package io.boxcar.push.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.push.parcel.RegistrationParcelCreator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BXCRegistration implements Parcelable {

	public enum Mode {
		production, development
	}

	public String appVersion;

	public String deviceName;
	
	public Date expires;
	
	public Mode mode;

	public boolean push;
	
	public String sdkVersion;

	public String sessionId;

	public List<String> tags;

	public String udid;
	
	public String osVersion;

	public String username;

	/**
	 * Leaves udid null and starts with a new, empty, mutable tag list.
	 */
	public BXCRegistration(String username, Date expires, Mode mode,
			boolean push, String appVersion, String osVersion, String sessionId) {
		this(username, null, expires, mode, push, new ArrayList<String>(),
				appVersion, osVersion, sessionId);
	}

	public BXCRegistration(String username, String udid, Date expires,
			Mode mode, boolean push, String appVersion, String osVersion,
			String sessionId) {
		this(username, udid, expires, mode, push, new ArrayList<String>(),
				appVersion, osVersion, sessionId);
	}

	public BXCRegistration(String username, Date expires, Mode mode,
			boolean push, List<String> tags, String appVersion,
			String osVersion, String sessionId) {
		this(username, null, expires, mode, push, tags, appVersion, osVersion, sessionId);
	}

	/**
	 * Stores tags as given; null is allowed, since toJSON and writeToParcel both check for it.
	 * sdkVersion is always set here, whatever the caller passes.
	 */
	public BXCRegistration(String username, String udid, Date expires,
			Mode mode, boolean push, List<String> tags, String appVersion,
			String osVersion, String sessionId) {
		this.username = username;
		this.udid = udid;
		this.expires = expires;
		this.mode = mode;
		this.push = push;
		this.tags = tags;
		this.appVersion = appVersion;
		this.osVersion = osVersion;
		this.sessionId = sessionId;
		this.sdkVersion = "4.0.1";
	}

	/**
	 * Only expires is compared, matching hashCode, so two registrations with the same expiry time
	 * are equal even if users or devices differ. expires must be non-null on this object.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BXCRegistration)) {
			return false;
		} else {
			BXCRegistration other = (BXCRegistration) obj;
			return expires.equals(other.expires);
		}
	}

	@Override
	public int hashCode() {
		return expires.hashCode();
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public Date getExpires() {
		return expires;
	}

	public Mode getMode() {
		return mode;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public List<String> getTags() {
		return this.tags;
	}

	public String getUdid() {
		return udid;
	}

	public String getUsername() {
		return username;
	}

	public boolean isPush() {
		return push;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setUdid(String udid) {
		this.udid = udid;
	}

	/**
	 * mode and expires must be non-null. Every other optional field is left out of the object when
	 * null, not written as JSON null.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("mode", mode.toString());
		json.put("push", push);

		if (username != null) {
			json.put("alias", username);
		}
		if (deviceName != null) {
			json.put("name", deviceName);
		}
		if (udid != null) {
			json.put("udid", udid);
		}
		if (appVersion != null) {
			json.put("app_version", appVersion);
		}
		if (osVersion != null) {
			json.put("os_version", osVersion);
		}
		if (sessionId != null) { 
			json.put("sid", sessionId);
		}
		if (sdkVersion != null) {
			json.put("sdk_version", sdkVersion);
		}

		// Milliseconds become whole seconds by integer division, so 1500 ms gives 1.
		json.put("expires", expires.getTime() / 1000);

		// The tags key is added only when there is at least one tag.
		if (tags != null && tags.size() > 0) {
			JSONArray tagsArray = new JSONArray();
			for (String tag : tags) {
				tagsArray.put(tag);
			}
			json.put("tags", tagsArray);
		}

		return json;
	}

	/**
	 * If JSON building fails, the stack trace is printed and an empty string is returned.
	 */
	@Override
	public String toString() {
		String result = "";
		try {
			result = toJSON().toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static final Parcelable.Creator<BXCRegistration> CREATOR = new RegistrationParcelCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Write order: mode, push, six optional strings, expires, sdkVersion, tags. The Parcel
	 * constructor reads in exactly this order.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {

		out.writeString(mode.toString());
		out.writeInt(push ? 1 : 0);

		// A null is written as "", and the reader turns "" back into null. So a field that really
		// held "" also comes back as null.
		String usernameValue = (username != null) ? username : "";
		out.writeString(usernameValue);
		String deviceNameValue = (deviceName != null) ? deviceName : "";
		out.writeString(deviceNameValue);
		String udidValue = (udid != null) ? udid : "";
		out.writeString(udidValue);
		String appVersionValue = (appVersion != null) ? appVersion : "";
		out.writeString(appVersionValue);
		String osVersionValue = (osVersion != null) ? osVersion : "";
		out.writeString(osVersionValue);
		String sessionIdValue = (sessionId != null) ? sessionId : "";
		out.writeString(sessionIdValue);

		out.writeLong(expires.getTime());

		String sdkVersionValue = (sdkVersion != null) ? sdkVersion : "";
		out.writeString(sdkVersionValue);

		// A list is always written, so the reader always gets a non-null tags list, possibly
		// empty.
		if (tags != null && tags.size() > 0) {
			out.writeStringList(tags);
		} else {
			out.writeStringList(new ArrayList<String>());
		}
	}

	/**
	 * mode must be the exact name of a Mode constant, such as "production", or valueOf throws
	 * IllegalArgumentException.
	 */
	public BXCRegistration(Parcel in) {
		mode = Mode.valueOf(in.readString());
		push = in.readInt() == 1 ? true : false;

		username = in.readString();
		if (username.equals(""))
			username = null;

		deviceName = in.readString();
		if (deviceName.equals(""))
			deviceName = null;

		udid = in.readString();
		if (udid.equals(""))
			udid = null;

		appVersion = in.readString();
		if (appVersion.equals(""))
			appVersion = null;

		osVersion = in.readString();
		if (osVersion.equals(""))
			osVersion = null;

		sessionId = in.readString();
		if (sessionId.equals(""))
			sessionId = null;

		// expires is always rebuilt as a non-null Date from the stored milliseconds.
		long dateMillisec = in.readLong();
		expires = new Date(dateMillisec);

		sdkVersion = in.readString();
		if (sdkVersion.equals(""))
			sdkVersion = null;

		// readStringList fills an existing list
		tags = new ArrayList<String>();
		in.readStringList(tags);
	}
}
