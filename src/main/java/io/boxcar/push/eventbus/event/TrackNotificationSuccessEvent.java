/*
 * Signals that tracking a notification succeeded and carries the notification that was tracked.
 */
package io.boxcar.push.eventbus.event;

import io.boxcar.push.model.BXCNotification;

public class TrackNotificationSuccessEvent {

	public BXCNotification notification;

	public TrackNotificationSuccessEvent(BXCNotification notification) {
		this.notification = notification;
	}

	public BXCNotification getNotification() {
		return notification;
	}

}
