/*
 * A push library failure built from a message alone, with no cause.
 */
package app.push;

import io.boxcar.push.BXCException;

public class NotRegisteredException extends BXCException {
    public NotRegisteredException(String message) {
        super(message);
    }
}
