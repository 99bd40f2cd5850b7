/*
 * Checked exception for push system errors; the registration service and FCM listener catch it and
 * log it.
 */
package io.boxcar.push.gateway;

/**
 * Represents an error with the push system.
 */

public class PushException extends Exception {

	public PushException() {
	}

	public PushException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public PushException(String message) {
		super(message);
	}

	public PushException(Throwable throwable) {
		super(throwable);
	}

}
