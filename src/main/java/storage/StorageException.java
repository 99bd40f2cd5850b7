/*
 * Checked exception that the storage layer wraps database failures in, with the usual message and
 * cause constructors.
 */
package storage;

public class StorageException extends Exception {
    public StorageException() {
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public StorageException(String message) {
        super(message);
    }

    public StorageException(Throwable cause) {
        super(cause);
    }
}
