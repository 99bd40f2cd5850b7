/*
 * Event for a failed badge reset; FailureEvent holds the error.
 */
package io.boxcar.push.eventbus.event;

public class BadgeResetFailedEvent extends FailureEvent {

	public BadgeResetFailedEvent(Throwable throwable) {
		super(throwable);
	}

}
