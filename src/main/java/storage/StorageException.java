package storage;

/**
 * Checked exception that storage methods throw in place of any underlying database error.
 */
public class StorageException extends Exception {
    public StorageException() {
    }

    public StorageException(String str, Throwable th) {
        super(str, th);
    }

    public StorageException(String str) {
        super(str);
    }

    public StorageException(Throwable th) {
        super(th);
    }
}
