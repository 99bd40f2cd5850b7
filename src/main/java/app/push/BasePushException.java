package app.push;

import io.boxcar.push.BXCException;

/**
 * A push library failure wrapping its cause.
 */
public class BasePushException extends BXCException {
    public BasePushException(Throwable cause) {
        super(cause);
    }
}
