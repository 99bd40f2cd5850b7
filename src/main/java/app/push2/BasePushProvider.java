/*
 * Base class for push providers that defines the registration contract each provider implements
 * and forwards every listener callback to the PushListener given at construction. checkSupported
 * turns the status from supportStatus into a PushException, so a register implementation can call
 * it first and stop on an unsupported device. Static helpers keep a retry count and a backoff
 * delay in one private SharedPreferences file used by every provider in the app. Other static
 * helpers take a partial wake lock for background work. FcmPushProvider reads and updates these
 * values when it schedules retries.
 */
package app.push2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import app.text.TextBuilder;

import io.boxcar.push.Boxcar;
import io.boxcar.push.gateway.PushException;

import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Implements PushListener itself, so a provider can be passed wherever a listener is expected;
 * each callback simply delegates.
 */
public abstract class BasePushProvider implements PushListener {
    private PushListener listener;
    protected static final Random random = new Random();    // random backoff ms generator
    /**
     * Backoff cap of 3,600,000 ms (one hour); doubling stops once the stored backoff reaches it.
     */
    protected static final int maxBackoffMs = (int) TimeUnit.SECONDS.toMillis(3600);

    public BasePushProvider(PushListener listener) {
        this.listener = listener;
    }

    /**
     * A string representing the name of our push service
     */
    public abstract String getName();

    /**
     * Checks the current device to see if push notifications are supported
     */
    public abstract Boxcar.PushSupportStatus supportStatus(Context context);

    /**
     * Account type that must be present on the device to use this push provider.
     */
    public abstract String getAccountType();

    /**
     * Called when we register our profile with a Push Notification service.
     */
    public abstract void register(Context context,  String senderId) throws PushException;

    /**
     * Called when we refresh our profile with a Push Notification service.
     */
    public abstract void refresh(Context context, String senderId) throws PushException;

    /**
     * Clears the registration with the Push Notification service.
     *
     * @throws PushException
     */
    public abstract void clearRegistration(Context context) throws PushException;

    /**
     * Called when we unregister from a Push Notification service.
     */
    public abstract void unregister(Context context) throws PushException;

    public void onError(Context context, String e) {
        this.listener.onError(context, e);
    }

    public void onRegistered(Context context, String serviceId) {
        this.listener.onRegistered(context, serviceId);
    }

    public void onUnregistered(Context context, String serviceId) {
        this.listener.onUnregistered(context, serviceId);
    }


    public void onMessage(Context context, Bundle message) {
        this.listener.onMessage(context, message);
    }

    public void onRetryScheduled(Context context, String message, int retryInMs) {
        this.listener.onRetryScheduled(context, message, retryInMs);
    }

    /**
     * checks to see if push notification gateway is supported for this device.
     *
     * @throws io.boxcar.push.gateway.PushException
     */
    public void checkSupported(Context context) throws PushException {
        PushException exception = null;
        Boxcar.PushSupportStatus status = supportStatus(context);

        // Only the three failure statuses throw; supported, or any other value, returns normally.
        if (status.equals(Boxcar.PushSupportStatus.missingNativePushAccount)) {
            exception = new PushException(getName() + " not supported on this device: no account associated");
        } else if (status.equals(Boxcar.PushSupportStatus.missingNativePushDependencies)) {
            exception = new PushException(getName() + " not supported on this device: missing native push dependencies");
        } else if (status.equals(Boxcar.PushSupportStatus.missingNativePushManifest)) {
            exception = new PushException(getName() + " not supported on this device: missing manifest permissions");
        }

        if (exception != null) {
            Log.w("BXCF", getName() + " is not supported on this device");
            throw exception;
        }
    }



    /**
     * Keeps the CPU running while a task works. Above API level 10 the lock is taken with a 5000
     * ms timeout, so it releases itself. On older levels it stays held until the caller releases
     * it, which the task classes do in their finally blocks.
     */
    static PowerManager.WakeLock acquireWakeLock(final String tag, final Context context) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            wl.acquire(5000);
        } else {
            wl.acquire();
        }

        return wl;
    }

    private static final String REG_PREFS = "io.boxcar.push.gateway.pushmanager";
    private static final String RETRY_COUNT = "prev_retries";
    private static final String BACKOFF_MS = "backoff_ms";

    static int getRetryCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(REG_PREFS, Context.MODE_PRIVATE);
        // Defaults to 0 when nothing has been stored yet.
        return prefs.getInt(RETRY_COUNT, 0);
    }

    static void setRetryCount(Context context, int retries) {
        SharedPreferences prefs = context.getSharedPreferences(REG_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(RETRY_COUNT, retries);
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so an
        // immediate getRetryCount sees the new value.
        editor.apply();
    }

    static int getBackoffMs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(REG_PREFS, Context.MODE_PRIVATE);
        // Default backoff is 3000 ms, the same value resetBackoff restores.
        return prefs.getInt(BACKOFF_MS, 3000);
    }

    static void setBackoffMs(Context context, int backoff) {
        SharedPreferences prefs = context.getSharedPreferences(REG_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(BACKOFF_MS, backoff);
        editor.apply();
    }

    /**
     * Restores the starting state of 3000 ms backoff and zero retries. FcmPushProvider's
     * cancelAlarm calls it, so every cancelled or cleared retry also resets these counters.
     */
    static void resetBackoff(Context context) {
        TextBuilder.startBuilder("resetting backoff for ").append(context.getPackageName()).toString();
        setBackoffMs(context, 3000);
        setRetryCount(context, 0);
    }
}
