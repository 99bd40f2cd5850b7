/*
 * Registers and unregisters with Firebase Cloud Messaging by posting RegisterTask, RefreshTask,
 * UnregisterTask or ClearRegistrationTask to a single-thread TaskQueue, so token fetch and delete
 * calls run in submission order off the caller's thread. When a task fails it calls scheduleRetry,
 * which sets a one-shot AlarmManager alarm that starts BoxcarRegistrationService with a REGISTER
 * or UNREGISTER action after a randomized, doubling delay. Retry count and backoff live in the
 * preferences handled by BasePushProvider. The registration machine supplies the stored
 * registration id and the sender id. Package-private static accessors give the task classes access
 * to the private machine and retry methods.
 */
package app.push2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import app.push.registration.PushRegistrationMachine;
import app.push.state.RecoverableState;
import app.taskqueue.TaskQueue;

import com.google.firebase.iid.FirebaseInstanceId;

import io.boxcar.push.Boxcar;
import io.boxcar.push.BoxcarRegistrationService;
import io.boxcar.push.dispatch.TaskQueueException;
import io.boxcar.push.gateway.PushException;

import java.io.IOException;

public class FcmPushProvider extends BasePushProvider {

    private TaskQueue taskQueue;
    /**
     * Cast to PushRegistrationMachine wherever the registration id or config is read, so an object
     * of any other type would fail with ClassCastException there.
     */
    private RecoverableState machine;

    /**
     * Intent actions for the retry alarms; each action gets its own PendingIntent, so the two
     * retries are scheduled and cancelled independently.
     */
    static final String REGISTER = "io.boxcar.push.gcm.RETRY_REGISTER";
    static final String UNREGISTER = "io.boxcar.push.gcm.RETRY_UNREGISTER";

    public FcmPushProvider(PushListener listener, RecoverableState machine) {
        super(listener);
        this.machine = machine;
        try {
            taskQueue = new TaskQueue();
        } catch (InterruptedException e) {
            Log.e("BXCF", "Error initializing task queue", e);
        }
    }

    @Override
    public Boxcar.PushSupportStatus supportStatus(Context context) {
        return Boxcar.PushSupportStatus.supported;
    }

    @Override
    public void register(final Context context, final String senderId) throws PushException {
        // register uses RegisterTask, which clears pending retries before fetching; refresh
        // uses RefreshTask, which clears them only after success.
        RegisterTask task = new RegisterTask(this, context, senderId);
        try {
            taskQueue.enqueue(task);
        } catch (TaskQueueException e) {
            // Enqueue fails when the queue is not running; that failure reaches the listener as an
            // error rather than as a thrown PushException.
            onError(context, e.getMessage());
        }
    }

    @Override
    public void refresh(final Context context, final String senderId)
            throws PushException {
        RefreshTask task = new RefreshTask(this, context, senderId);
        try {
            taskQueue.enqueue(task);
        } catch (TaskQueueException e) {
            onError(context, e.getMessage());
        }
    }

    @Override
    public void clearRegistration(Context context) throws PushException {
        ClearRegistrationTask task = new ClearRegistrationTask(this, context);
        try {
            taskQueue.enqueue(task);
        } catch (TaskQueueException e) {
            Log.e("BXCF", "Error unregistering device from FCM", e);
            // Fallback when the task cannot be queued: no token is deleted, but the listener still
            // gets onUnregistered with the stored id.
            String registrationId = ((PushRegistrationMachine) machine).loadRegistrationId();
            onUnregistered(context, registrationId);
        }
    }

    @Override
    public void unregister(final Context context) throws PushException {
        UnregisterTask task = new UnregisterTask(this, context);
        try {
            taskQueue.enqueue(task);
        } catch (TaskQueueException e) {
            Log.e("BXCF", "Error unregistering device from FCM", e);
            String registrationId = ((PushRegistrationMachine) getMachine(this)).loadRegistrationId();
            onUnregistered(context, registrationId);
        }
    }

    private PendingIntent createRetryIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(
                context.getPackageName(), BoxcarRegistrationService.class.getName()));

        // PendingIntents match on action and component, so building one again for the same action
        // gives an intent that cancels the alarm set earlier.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    String fetchToken(Context context, String senderId) throws IOException {
        return FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
    }

    static void retry(FcmPushProvider owner, Context context, String action, Exception ex) {
        owner.scheduleRetry(context, action, ex);
    }

    static RecoverableState getMachine (FcmPushProvider owner) {
        return owner.machine;
    }

    static void cancelRetry(FcmPushProvider owner, Context context, String action) {
        owner.cancelAlarm(context, action);
    }

    void deleteToken(Context context, String senderId) throws IOException {
        FirebaseInstanceId.getInstance().deleteToken(senderId, "FCM");
    }

    static void clearRetries(FcmPushProvider owner, Context context) {
        owner.cancelRetryAlarms(context);
    }

    private void cancelRetryAlarms(Context context) {
        String[] actions = new String[]{REGISTER, UNREGISTER};
        for (String action : actions) {
            cancelAlarm(context, action);
        }
    }

    private void scheduleRetry(Context context, String action, Exception ex) {

        // At most ten retries: counts 0 through 9 schedule an alarm, and at 10 the alarm is
        // cancelled, which through cancelAlarm also resets count and backoff.
        boolean shouldRetry = getRetryCount(context) < 10;

        if (shouldRetry) {
            int backoff = getBackoffMs(context);
            // Jitter spreads the delay from half to one and a half times the backoff; with the
            // default 3000 ms, randomRetry falls between 1500 and 4499 ms.
            int randomRetry = (backoff / 2) + random.nextInt(backoff);
            String message = "Scheduling retry, backoff = " + randomRetry + " (" + backoff + ")";
            setRetryCount(context, getRetryCount(context) + 1);
            onRetryScheduled(context, ex.getMessage(), randomRetry);
            PendingIntent retryPIntent = createRetryIntent(context, action);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot, including sleep, but does not wake the device;
            // the alarm is delivered at the next wake after the delay.
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + randomRetry, retryPIntent);

            // Backoff doubles through 3000, 6000, 12000 and so on while below 3,600,000 ms; for
            // example, 3,072,000 doubles once more to 6,144,000, and after that it stays.
            if (backoff < maxBackoffMs) {
                setBackoffMs(context, backoff * 2);
            }
        } else {
            cancelAlarm(context, action);
            Log.e("BXCF", "Unrecoverable error (un)registering (from)to FCM", ex);
        }

    }

    private void cancelAlarm(Context context, String action) {
        // Cancelling either action's retry also resets backoff and count for both, since both
        // actions share one preference pair.
        resetBackoff(context);
        PendingIntent retryIntent = createRetryIntent(context, action);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(retryIntent);
    }

    @Override
    public String getName() {
        return "Firebase (FCM)";
    }

    // FCM does not check for device support before registering
    @Override
    public void checkSupported(Context context) throws PushException {
    }

    @Override
    public String getAccountType() {
        // Empty string rather than null; this provider's supportStatus performs no account lookup
        // anyway.
        return "";
    }
}
