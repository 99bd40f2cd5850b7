/*
 * Event for a failed badge update; FailureEvent holds the error.
 */
package io.boxcar.push.eventbus.event;

public class SetBadgeFailedEvent extends FailureEvent {

	public SetBadgeFailedEvent(Throwable throwable) {
		super(throwable);
	}

}
