package io.boxcar.push;

import app.push2.CryptoUtil;

import io.boxcar.push.model.BXCRegistration;
import io.boxcar.push.ui.BXCNotificationStrategy;

import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class BXCConfig {

	public String pushScheme;
	public String pushHost;
	public int pushPort;
	public String pushClientKey;
	public String pushClientSecret;
	public String richPushBaseUrl;
	public BXCNotificationStrategy notificationStrategy;
	public BXCRegistration.Mode mode;
	public String senderId;

	/**
	 * Defaults to true, and it takes part in equality, hashCode and the fingerprint.
	 */
	public boolean enableUDID = true;

	public BXCConfig(String pushClientKey, String pushClientSecret,
			BXCNotificationStrategy notificationStrategy, String senderId) {
		// The short constructor fixes the scheme to https, the port to 443 and the host to the
		// standard console host.
		this("https", "console.boxcar.io", 443, pushClientKey, pushClientSecret,
				notificationStrategy, senderId);
	}

	public BXCConfig(String pushScheme, String pushHost,
			int pushPort, String pushClientKey, String pushClientSecret,
			BXCNotificationStrategy notificationStrategy, String senderId) {
		this.mode = BXCRegistration.Mode.production;


		// A null scheme, or any scheme other than http or https (compared case-insensitively),
		// throws before any field is set. For example, "HTTPS" passes and is stored as "https".
		if (!(pushScheme != null && (pushScheme.toLowerCase(Locale.US)
				.equals("https") || pushScheme.toLowerCase(Locale.US).equals(
				"http")))) {
			throw new RuntimeException(
					"Unsupported scheme. Only http | https allowed.");
		}
		this.pushScheme = pushScheme.toLowerCase(Locale.US);
		this.pushHost = pushHost;
		this.pushPort = pushPort;
		this.pushClientKey = pushClientKey;
		this.pushClientSecret = pushClientSecret;
		this.notificationStrategy = notificationStrategy;
		this.senderId = senderId;

		StringBuffer buf = new StringBuffer();
		buf.append(getPushScheme());
		buf.append("://");
		buf.append(this.getPushHost());
		this.richPushBaseUrl = buf.toString();

	}

	@Override
	public boolean equals(final Object that) {
		if (that == null) {
			return false;
		}

		if (!(that instanceof BXCConfig)) {
			return false;
		}

		BXCConfig conf = (BXCConfig) that;

		if (!conf.mode.equals(this.mode)) {
			return false;
		}

		if (conf.enableUDID != this.enableUDID) {
			return false;
		}

		if (!conf.pushClientKey.equals(this.pushClientKey)) {
			return false;
		}

		if (!conf.pushScheme.equals(this.pushScheme)) {
			return false;
		}

		if (!conf.pushHost.equals(this.pushHost)) {
			return false;
		}

		if (conf.pushPort != this.pushPort) {
			return false;
		}

		// richPushBaseUrl is compared as stored, so two configs with the same host can differ once
		// setRichPushBaseUrl has been called on one of them.
		if (!conf.richPushBaseUrl.equals(this.richPushBaseUrl)) {
			return false;
		}

		if (!conf.senderId.equals(this.senderId)) {
			return false;
		}

		if (!conf.pushClientSecret.equals(this.pushClientSecret)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(mode, enableUDID, pushClientKey, pushScheme, pushHost, pushPort, richPushBaseUrl, senderId, pushClientSecret);
	}

	/**
	 * @return hash of the configuration fields, or null if hashing is unavailable
	 */
	public String getFingerprint() {
		// The fields are appended in a fixed order, so reordering these lines changes every
		// fingerprint. CryptoUtil.hash then turns the combined string into the result.
		StringBuffer that = new StringBuffer();
		that.append(this.mode.toString());


		that.append(this.enableUDID);

		that.append(this.pushClientKey);
		that.append(this.pushScheme);
		that.append(this.pushHost);
		that.append(this.pushPort);
		that.append(this.richPushBaseUrl);
		that.append(this.senderId);
		that.append(this.pushClientSecret);

		try {
			return CryptoUtil.hash(that.toString());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	public BXCRegistration.Mode getMode() {
		return mode;
	}

	public BXCNotificationStrategy getNotificationStrategy() {
		return notificationStrategy;
	}

	public String getPushClientKey() {
		return pushClientKey;
	}

	public String getPushClientSecret() {
		return pushClientSecret;
	}

	public String getPushHost() {
		return pushHost;
	}

	public int getPushPort() {
		return pushPort;
	}

	public String getPushScheme() {
		return pushScheme;
	}

	/**
	 * @return the richPushBaseUrl
	 */
	public String getRichPushBaseUrl() {
		return richPushBaseUrl;
	}

	public String getSenderId() {
		return senderId;
	}

	public boolean isEnableUDID() {
		return enableUDID;
	}

	public void setEnableUDID(boolean enableUDID) {
		this.enableUDID = enableUDID;
	}

	public void setNotificationStrategy(
			BXCNotificationStrategy notificationStrategy) {
		this.notificationStrategy = notificationStrategy;
	}

	public void setPushClientKey(String pushClientKey) {
		this.pushClientKey = pushClientKey;
	}

	public void setPushClientSecret(String pushClientSecret) {
		this.pushClientSecret = pushClientSecret;
	}

	public void setPushHost(String pushHost) {
		this.pushHost = pushHost;
	}

	public void setPushPort(int pushPort) {
		this.pushPort = pushPort;
	}

	/**
	 * Stores the value as given. The lowercasing and the http/https check happen only in the
	 * constructor.
	 */
	public void setPushScheme(String pushScheme) {
		this.pushScheme = pushScheme;
	}

	/**
	 * Changing the mode changes the results of equals, hashCode and getFingerprint.
	 */
	public void setRegistrationMode(BXCRegistration.Mode mode) {
		this.mode = mode;
	}

	/**
	 * @param richPushBaseUrl
	 *            the richPushBaseUrl to set
	 */
	public void setRichPushBaseUrl(String richPushBaseUrl) {
		this.richPushBaseUrl = richPushBaseUrl;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

}
