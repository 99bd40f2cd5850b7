/*
 * Runnable posted by FcmPushProvider.unregister that deletes the FCM token for the configured
 * sender id under a wake lock. It first clears both pending retry alarms, then reports
 * onUnregistered with the registration id read before deletion. On failure the error is logged,
 * the listener is still told the device is unregistered, and an UNREGISTER retry is scheduled from
 * the reset counters.
 */
package app.push2;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import app.push.registration.PushRegistrationMachine;

public class UnregisterTask implements Runnable {
    private final FcmPushProvider owner;
    private final Context context;

    public UnregisterTask(FcmPushProvider owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run() {

        PowerManager.WakeLock wakeLock = FcmPushProvider.acquireWakeLock(FcmPushProvider.class.getName(), context);

        String registrationId = ((PushRegistrationMachine) FcmPushProvider.getMachine(owner)).loadRegistrationId();
        try {
            FcmPushProvider.clearRetries(owner, context);
            String senderId = ((PushRegistrationMachine) FcmPushProvider.getMachine(owner)).config.getSenderId();
            owner.deleteToken(context, senderId);
            new StringBuilder().append("Unregistration succeeded.\nsenderId: ").append(senderId).toString();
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
