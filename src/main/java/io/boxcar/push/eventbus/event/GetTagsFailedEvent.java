/*
 * Event for a failed tag fetch; FailureEvent holds the error.
 */
package io.boxcar.push.eventbus.event;

public class GetTagsFailedEvent extends FailureEvent {

	public GetTagsFailedEvent(Throwable throwable) {
		super(throwable);
	}

}
