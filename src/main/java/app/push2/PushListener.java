package app.push2;

import android.content.Context;
import android.os.Bundle;

/**
 * Push provider callbacks; FCM tasks call them from the queue's worker thread, so implementations
 * cannot assume the main thread. retryInMs is the jittered delay, e.g. 1500 to 4499 for a first
 * retry.
 */
public interface PushListener {
    /**
     * Called when we register or refresh our profile with a Push Notification service
     *
     * @param deviceIdentifier id provided by the Push Notification service (fcm, adm, etc)
     */
    public void onRegistered(Context context, String deviceIdentifier);

    /**
     * Called when the device has been unregistered.
     *
     * @param deviceIdentifier id provided by the Push Notification service (fcm, adm, etc)
     */
    public void onUnregistered(Context context, String deviceIdentifier);

    /**
     * Called when an error occurs registering or unregistering with the push service.
     */
    public void onError(Context context, String e);

    /**
     * Called when a new message has been received.
     */
    public void onMessage(Context context, Bundle message);

    /**
     * Called when a retry has been scheduled after a failed attempt.
     */
    public void onRetryScheduled(Context context, String message, int retryInMs);
}
