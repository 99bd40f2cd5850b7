package io.boxcar.push.registration;

import io.boxcar.push.BXCException;

/**
 * Thrown when an operation is requested while another one is still pending.
 * 
 */

public class BXCPendingOperationException extends BXCException {

	/**
	 * All four constructors only forward to BXCException, so message and cause handling follow
	 * that base class.
	 */
	public BXCPendingOperationException() {
		super();
	}

	public BXCPendingOperationException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BXCPendingOperationException(String message) {
		super(message);
	}

	public BXCPendingOperationException(Throwable throwable) {
		super(throwable);
	}
}
