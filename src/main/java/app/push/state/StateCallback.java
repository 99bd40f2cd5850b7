/*
 * Abstract callbacks for a registration outcome: success with token and tag arrays, error,
 * failure, and completion.
 */
package app.push.state;

public abstract class StateCallback {
    public abstract void onRegistered(String token, String tags[], String deprecatedTags[]);

    public abstract void onError(Throwable error);

    public abstract void onFinished();

    public abstract void onFailure(Throwable throwable);
}
