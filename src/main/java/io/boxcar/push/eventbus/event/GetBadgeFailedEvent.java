/*
 * Event for a failed badge read; FailureEvent holds the error.
 */
package io.boxcar.push.eventbus.event;

public class GetBadgeFailedEvent extends FailureEvent {

	public GetBadgeFailedEvent(Throwable throwable) {
		super(throwable);
	}

}
