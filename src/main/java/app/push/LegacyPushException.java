package app.push;

/**
 * Push error built from a message alone, with no cause attached.
 */
public class LegacyPushException extends RuntimeException {

    public LegacyPushException(String msg) {
        super(msg);
    }
}
