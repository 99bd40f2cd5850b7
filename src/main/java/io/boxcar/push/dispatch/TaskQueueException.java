/*
 * Checked exception for task queue failures; its constructors pass the message and cause to
 * Exception.
 */
package io.boxcar.push.dispatch;

public class TaskQueueException extends Exception {
	public TaskQueueException() {
	}

	public TaskQueueException(String message, Throwable cause) {
		super(message, cause);
	}

	public TaskQueueException(String message) {
		super(message);
	}

	public TaskQueueException(Throwable cause) {
		super(cause);
	}
}
