/*
 * Unchecked exception that carries a message and nothing else.
 */
package app.push;

public class NotInitializedException extends RuntimeException {

    public NotInitializedException(String msg) {
        super(msg);
    }
}
