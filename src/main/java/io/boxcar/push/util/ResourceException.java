package io.boxcar.push.util;

/**
 * Thrown when a resource cannot be resolved by name
 */
public class ResourceException extends Exception {
    /**
     * This is a checked exception, so callers of the ResUtils lookups must catch or declare it.
     */
    public ResourceException() {
        super();
    }

    public ResourceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResourceException(String detailMessage) {
        super(detailMessage);
    }

    public ResourceException(Throwable throwable) {
        super(throwable);
    }
}
