/*
 * Base for failure events: stores the given throwable, exposed through the field and getError.
 */
package io.boxcar.push.eventbus.event;

public abstract class FailureEvent {

	public Throwable error;

	public FailureEvent(Throwable throwable) {
		this.error = throwable;
	}

	public Throwable getError() {
		return this.error;
	}

}
