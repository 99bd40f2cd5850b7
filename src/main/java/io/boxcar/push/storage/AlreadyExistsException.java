/*
 * StorageException subtype that callers can catch on its own; each of its four constructors only
 * forwards its message and cause to StorageException.
 */
package io.boxcar.push.storage;

import storage.StorageException;

public class AlreadyExistsException extends StorageException {

    public AlreadyExistsException() {
        super();
    }

    public AlreadyExistsException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AlreadyExistsException(String detailMessage) {
        super(detailMessage);
    }

    public AlreadyExistsException(Throwable throwable) {
        super(throwable);
    }

}
