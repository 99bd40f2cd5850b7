/*
 * Event for a failed unregistration; FailureEvent holds the error.
 */
package io.boxcar.push.eventbus.event;

public class UnregisterFailedEvent extends FailureEvent {

	public UnregisterFailedEvent(Throwable throwable) {
		super(throwable);
	}

}
