package io.boxcar.push.registration.impl;

/**
 * {@link RuntimeException} signalling an unexpected state transition.
 */
public class UnexpectedTransitionException extends RuntimeException {

	/**
	 * Default constructor
	 */
	public UnexpectedTransitionException() {
		// This is unchecked and is not a BXCException, so code catching BXCException does not see
		// it and callers are not forced to handle it.
		super();
	}

	/**
	 * Constructor that specifies a message and a previously generated exception
	 * 
	 * @param detailMessage
	 *            A message to display
	 * @param throwable
	 *            A previous exception
	 */
	public UnexpectedTransitionException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * Constructor that specifies a message
	 * 
	 * @param detailMessage
	 *            A message to display
	 */
	public UnexpectedTransitionException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Constructor that specifies a previously generated exception
	 * 
	 * @param throwable
	 *            A previous exception
	 */
	public UnexpectedTransitionException(Throwable throwable) {
		super(throwable);
	}

}
