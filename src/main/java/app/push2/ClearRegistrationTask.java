/*
 * Runnable run on the FCM provider's task queue that deletes the FCM token for the sender id in
 * the registration machine's config, then reports unregistration with the previously stored
 * registration id. Success cancels only the pending UNREGISTER retry. Failure still reports
 * onUnregistered and then schedules an UNREGISTER retry.
 */
package app.push2;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import app.push.registration.PushRegistrationMachine;

public class ClearRegistrationTask implements Runnable {
    private final FcmPushProvider owner;
    private final Context context;

    public ClearRegistrationTask(FcmPushProvider owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run() {

        PowerManager.WakeLock wakeLock = FcmPushProvider.acquireWakeLock(FcmPushProvider.class.getName(), context);

        // Read before the token is deleted so the listener receives the id that was registered, in
        // both outcomes.
        String registrationId = ((PushRegistrationMachine) FcmPushProvider.getMachine(owner)).loadRegistrationId();
        try {
            String senderId = ((PushRegistrationMachine) FcmPushProvider.getMachine(owner)).config.getSenderId();
            owner.deleteToken(context, senderId);
            new StringBuilder().append("Unregistration succeeded.\nsenderId: ").append(senderId).toString();
            FcmPushProvider.cancelRetry(owner, context, FcmPushProvider.UNREGISTER);
            owner.onUnregistered(context, registrationId);
        } catch (Exception ex) {
            Log.e("BXCF", "Error unregistering device from FCM", ex);
            owner.onUnregistered(context, registrationId);
            FcmPushProvider.retry(owner, context, FcmPushProvider.UNREGISTER, ex);
        } finally {
            if ((null != wakeLock) && (wakeLock.isHeld())) {
                wakeLock.release();
            }
        }
    }

}
