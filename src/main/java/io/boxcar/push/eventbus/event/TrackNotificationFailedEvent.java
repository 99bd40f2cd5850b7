/*
 * Failure from tracking a notification: keeps the notification that was being tracked, and
 * FailureEvent keeps the error.
 */
package io.boxcar.push.eventbus.event;

import io.boxcar.push.model.BXCNotification;

public class TrackNotificationFailedEvent extends FailureEvent {

	public BXCNotification notification;

	public TrackNotificationFailedEvent(BXCNotification notification, Throwable throwable) {
		super(throwable);
		this.notification = notification;
	}

	public BXCNotification getNotification() {
		return notification;
	}

}
