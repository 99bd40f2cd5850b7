package app.push.parcel;

/**
 * Checked exception; NotificationParser throws it when a message has no ID.
 */
public class UnknownMessageFormatException extends Exception {

    /**
     * Creates the exception with the given message
     *
     * @param message exception message
     */
    public UnknownMessageFormatException(String message) {
        super(message);
    }

}
