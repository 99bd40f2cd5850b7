/*
 * Pairs a received notification's BXCNotification model with the raw Bundle it came from, so
 * handlers can read either one through the public fields or the getters.
 */
package io.boxcar.push.eventbus.event;

import android.os.Bundle;

import io.boxcar.push.model.BXCNotification;

public class NotificationReceivedEvent {

	public BXCNotification notification;
	public Bundle rawNotification;

	public NotificationReceivedEvent(BXCNotification notification, Bundle rawBundle) {
		this.notification = notification;
		this.rawNotification = rawBundle;
	}

	public BXCNotification getNotification() {
		return notification;
	}

	public Bundle getRawNotification() {
		return rawNotification;
	}

}
