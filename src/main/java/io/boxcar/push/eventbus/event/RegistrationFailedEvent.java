/*
 * Event for a failed registration; FailureEvent holds the error.
 */
package io.boxcar.push.eventbus.event;

public class RegistrationFailedEvent extends FailureEvent {

	public RegistrationFailedEvent(Throwable throwable) {
		super(throwable);
	}

}
