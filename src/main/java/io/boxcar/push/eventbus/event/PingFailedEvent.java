/*
 * Event for a failed ping; FailureEvent holds the error.
 */
package io.boxcar.push.eventbus.event;

public class PingFailedEvent extends FailureEvent {

	public PingFailedEvent(Throwable throwable) {
		super(throwable);
	}

}
