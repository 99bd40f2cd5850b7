/*
 * Runnable posted by FcmPushProvider.register that fetches an FCM token while holding a wake lock
 * and passes it to the listener. Retries are cleared first, so each run starts from zero retries
 * and 3000 ms backoff, and a failed fetch schedules its REGISTER retry from that reset state.
 */
package app.push2;

import android.content.Context;
import android.os.PowerManager;

public class RegisterTask implements Runnable {
    private final FcmPushProvider owner;
    private final Context context;
    private final String senderId;

    public RegisterTask(FcmPushProvider owner, Context context, String senderId) {
        this.owner = owner;
        this.context = context;
        this.senderId = senderId;
    }

    @Override
    public void run() {

        PowerManager.WakeLock wakeLock = FcmPushProvider.acquireWakeLock(FcmPushProvider.class.getName(), context);

        try {

            FcmPushProvider.clearRetries(owner, context);
            String id = owner.fetchToken(context, senderId);
            new StringBuilder().append("Registration succeeded.\nToken: ").append(id).toString();
            owner.onRegistered(context, id);
        } catch (Exception ex) {
            FcmPushProvider.retry(owner, context, FcmPushProvider.REGISTER, ex);
        } finally {
            if ((null != wakeLock) && (wakeLock.isHeld())) {
                wakeLock.release();
            }
        }
    }
}
