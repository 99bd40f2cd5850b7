package io.boxcar.push.gateway;

/**
 * Represents an exception during registration/unregistration with google play
 *
 */
public class GooglePlayPushException extends PushException {

	/**
	 * Set to 0 by every constructor that takes no code.
	 */
	public int errorCode;

	public GooglePlayPushException() {
		this.errorCode = 0;
	}

	/**
	 * The only constructor that records a specific error code.
	 */
	public GooglePlayPushException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public GooglePlayPushException(String message, Throwable throwable) {
		super(message, throwable);
		this.errorCode = 0;
	}

	public GooglePlayPushException(Throwable throwable) {
		super(throwable);
		this.errorCode = 0;
	}

	/***
	 * The google play specific error code
	 *
	 * @return the error code
	 */
	public int getErrorCode() {
		return errorCode;
	}

}
