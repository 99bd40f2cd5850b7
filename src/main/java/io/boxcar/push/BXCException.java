/*
 * Checked exception declared by Boxcar's register and unregister; its constructors only pass the
 * message and cause to Exception.
 */
package io.boxcar.push;

public class BXCException extends Exception {

    public BXCException() {
    }

    public BXCException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BXCException(String detailMessage) {
        super(detailMessage);
    }

    public BXCException(Throwable throwable) {
        super(throwable);
    }

}
