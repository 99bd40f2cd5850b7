package io.boxcar.push.registration;

import io.boxcar.push.BXCException;

/**
 * Thrown when an operation times out.
 * 
 */
public class BXCTimeoutException extends BXCException {

	/**
	 * Default constructor
	 */
	public BXCTimeoutException() {
		// This class adds no state of its own. Callers tell a timeout apart from other
		// BXCException failures only by its type.
		super();
	}

	/**
	 * Constructor that specifies a message and a previous thrown exception
	 * 
	 * @param detailMessage
	 *            A message to display
	 * @param throwable
	 *            A previous exception
	 */
	public BXCTimeoutException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * Constructor that specifies a message
	 * 
	 * @param message
	 *            A message to display
	 */
	public BXCTimeoutException(String message) {
		super(message);
	}

	/**
	 * Constructor that specifies a previous exception
	 * 
	 * @param throwable
	 *            A previous exception
	 */
	public BXCTimeoutException(Throwable throwable) {
		super(throwable);
	}
}
