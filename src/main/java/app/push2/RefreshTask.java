/*
 * Runnable posted by FcmPushProvider.refresh that fetches an FCM token for the sender id while
 * holding a wake lock. Pending retries are cleared only after the fetch succeeds, so a failure
 * keeps the current count and backoff and schedules a REGISTER retry on top of them.
 */
package app.push2;

import android.content.Context;
import android.os.PowerManager;

public class RefreshTask implements Runnable {
    private final FcmPushProvider owner;
    private final Context context;
    private final String senderId;

    public RefreshTask(FcmPushProvider owner, Context context, String senderId) {
        this.owner = owner;
        this.context = context;
        this.senderId = senderId;
    }

    @Override
    public void run() {

        PowerManager.WakeLock wakeLock = FcmPushProvider.acquireWakeLock(FcmPushProvider.class.getName(), context);

        try {
            String id = owner.fetchToken(context, senderId);
            new StringBuilder().append("Registration succeeded.\nToken: ").append(id).toString();
            FcmPushProvider.clearRetries(owner, context);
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
