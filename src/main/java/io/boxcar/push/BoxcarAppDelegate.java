package io.boxcar.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import io.boxcar.push.ui.NotificationCategoryMapping;

/**
 *
 * The BoxcarAppDelegate supplies configuration and application details
 * to the Boxcar SDK.
 *
 */
public abstract class BoxcarAppDelegate {

	/**
	 * Returned by onNotificationReceived. CONTINUE is the default value the base class returns.
	 */
	protected enum NotificationChainFlag {
		CONTINUE,
		STOP
	}

	/**
	 * called to get the config options from the delegate
	 *
	 * @param context the current context
	 */
	public abstract BXCConfig getConfig(Context context);

	/**
	 * Returns the current version of the application (via PackageManager),
	 * or "1.0" if the package cannot be found.
	 */
	public String getAppVersion(Context context) {
		// Kept only when the package lookup throws NameNotFoundException; otherwise the installed
		// versionName is returned.
		String appVersion = "1.0";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = pi.versionName;
		}
		catch (PackageManager.NameNotFoundException ignored) {
			// keep the default version
		}
		return appVersion;
	}

	/**
	 * Returns the current name of the device
	 */
	public String getDeviceName(Context context) {
		// Manufacturer and product joined by a single space.
		return Build.MANUFACTURER + " " + Build.PRODUCT;
	}

	/**
	 * Returns whether push is enabled
	 */
	public boolean isPushEnabled(Context context) {
		// Reflects whether the user allows notifications for this app, not whether push
		// registration succeeded.
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	/**
	 * called when the delegate receives a notification
	 *
	 * @param context the current context
	 * @param notification the pushed notification
	 */
	public NotificationChainFlag onNotificationReceived(Context context, Bundle notification) {
		// The default lets the chain go on; subclasses override this to return STOP.
		return NotificationChainFlag.CONTINUE;
	}

	public NotificationCategoryMapping getNotificationCategoryMapping(String identifier,
																	  Context context) {

		// A null default means no category mapping for any identifier.
		return null;
	}
}
