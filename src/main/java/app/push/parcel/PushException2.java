package app.push.parcel;

/**
 * Checked exception; NotificationParser throws it when a message has no ID.
 */
public class PushException2 extends Exception {

    /**
     * Creates the exception with the given message
     *
     * @param message exception message
     */
    public PushException2(String message) {
        super(message);
    }

}
