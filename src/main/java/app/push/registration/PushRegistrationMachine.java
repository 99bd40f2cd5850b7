/*
 * Keeps a device's push registration as a state machine whose current RegistrationEvents object is
 * replaced by whatever that object's own handlers return. The constructor reads saved settings
 * from the NotificationDatabase and either resumes a registered state with the saved token or
 * resets the stored ids and starts unregistered. Requests and push-provider callbacks become tasks
 * on the TaskQueue, and the record methods apply their outcomes to the current state. Each
 * persistence helper opens its own transaction and swallows storage failures. saveRegistrationId
 * and saveDeviceId also update the server proxy, so it carries the same token and device id that
 * were meant to be stored.
 */
package app.push.registration;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.push.BasePushException;
import app.push2.AdmPushProvider;
import app.push2.BasePushProvider;
import app.push2.CryptoUtil;
import app.push2.FcmPushProvider;
import app.taskqueue.TaskQueue;
import app.push.callback.BaseServerProxy;
import app.push.state.RecoverableState;
import app.push.state.StateCallback;
import storage.StorageException;
import storage.Transactional;
import app.db.migration.NotificationDatabase;
import app.util.InstallationId;
import io.boxcar.push.BXCConfig;
import io.boxcar.push.BXCException;
import io.boxcar.push.Boxcar;
import io.boxcar.push.dispatch.TaskQueueException;
import io.boxcar.push.gateway.PushException;
import io.boxcar.push.model.BXCRegistration;
import io.boxcar.push.rest.BXCServerException;
import io.boxcar.push.rest.ServerProxy;
import app.text.TextBuilder;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The on* overrides at the end come from RecoverableState; all but onMessage turn the event into a
 * queued task instead of acting at once.
 */
public class PushRegistrationMachine implements RecoverableState {
    public BXCConfig config;
    /**
     * Every access casts this to NotificationDatabase, so the store passed in must be one or each
     * call fails with a ClassCastException.
     */
    public Transactional store;
    public TaskQueue taskQueue;
    public String apiKey;
    public String appName;
    public String deviceName;
    public boolean pushEnabled;
    public int retryCount;
    public StateCallback listener;
    /**
     * Within this class only the constructor and the record methods assign it, each time to the
     * value returned by the previous state's handler.
     */
    public RegistrationEvents state;
    /**
     * Cast to BaseServerProxy wherever the token or device id is set, so those paths require that
     * subtype.
     */
    public ServerProxy server;
    public Context appContext;
    public BasePushProvider pushProvider;
    /**
     * Filled on the first buildRegistration call when UDID is enabled in the config, then reused
     * for later registrations.
     */
    public String deviceUdid = null;

    public PushRegistrationMachine(Context context, Transactional s, BXCConfig config, TaskQueue queue, StateCallback lsnr, ServerProxy server, String apiKey, String appName, String deviceName, boolean pushEnabled) {
        this.config = config;
        this.store = s;
        listener = lsnr;
        this.taskQueue = queue;
        this.apiKey = apiKey;
        this.appName = appName;
        this.deviceName = deviceName;
        this.pushEnabled = pushEnabled;

        retryCount = 0;
        state = null;

        this.server = server;

        appContext = context.getApplicationContext();
        // ADM is used when the device reports it available; every other device gets the FCM
        // provider.
        pushProvider = AdmPushProvider.isAdmAvailable(context) ? new AdmPushProvider(this) : new FcmPushProvider(this, this);

        // Read before any reset below; in the reuse branch this value restores the server proxy's
        // token and seeds the registered state.
        String registrationId = loadRegistrationId();
        Transactional.Transaction transaction = ((NotificationDatabase) store).beginTransaction(true);
        Long deviceId = null;
        try {
            String storedDeviceId = ((NotificationDatabase) store).getSetting("device_id");
            // A missing or empty setting gives a null device id rather than a number.
            deviceId = storedDeviceId == null || storedDeviceId.isEmpty() ? null : Long.valueOf(storedDeviceId);
            transaction.markSuccessful();
        } catch (StorageException e) {
            // no stored device id
        } finally {
            ((NotificationDatabase) store).endTransaction(transaction);
        }
        // state was cleared a few lines above, so this restore-or-reset decision runs for every
        // machine built.
        if (state == null) {
            transaction = ((NotificationDatabase) store).beginTransaction(true);
            boolean registered;
            try {
                // A storage failure counts as never registered, which rules out reuse and forces a
                // fresh registration.
                registered = ((NotificationDatabase) store).getBooleanSetting("last_register_success");
            } catch (StorageException e) {
                registered = false;
            } finally {
                ((NotificationDatabase) store).endTransaction(transaction);
            }

            // A blank or whitespace-only name is treated as no app id, so it compares equal to a
            // stored empty value.
            String appId = appName != null && appName.trim().length() > 0 ? appName : null;
            transaction = ((NotificationDatabase) store).beginTransaction(true);
            String savedAppId;
            try {
                savedAppId = ((NotificationDatabase) store).getSetting("app_id");
                if (savedAppId != null && savedAppId.equals("")) {
                    savedAppId = null;
                }
            } catch (StorageException e) {
                savedAppId = null;
            } finally {
                ((NotificationDatabase) store).endTransaction(transaction);
            }
            // Null-safe inequality: saved null and appId "news" gives changed; both null gives
            // unchanged; "news" and "news" gives unchanged.
            boolean appChanged = !(savedAppId == null ? appId == null : appId != null && appId.equals(savedAppId));

            transaction = ((NotificationDatabase) store).beginTransaction(true);
            String savedFingerprint;
            try {
                savedFingerprint = ((NotificationDatabase) store).getSetting("config_fingerprint");
                if (savedFingerprint != null && savedFingerprint.equals("")) {
                    savedFingerprint = null;
                }
            } catch (StorageException e) {
                savedFingerprint = null;
            } finally {
                ((NotificationDatabase) store).endTransaction(transaction);
            }

            String fingerprint = config.getFingerprint();
            boolean fingerprintChanged;
            // The new fingerprint is stored as soon as it differs, before any registration
            // happens. The reset branch then clears the stored registration id, and that is what
            // stops the next start from reusing the old registration.
            if (!(savedFingerprint == null ? fingerprint == null : fingerprint != null && fingerprint.equals(savedFingerprint))) {
                final String currentFingerprint = config.getFingerprint();
                transaction = ((NotificationDatabase) store).beginTransaction(false);
                try {
                    ((NotificationDatabase) store).putSetting("config_fingerprint", currentFingerprint != null ? currentFingerprint : "");
                    transaction.markSuccessful();
                } catch (StorageException e) {
                    // the fingerprint is written again on the next start
                } finally {
                    ((NotificationDatabase) store).endTransaction(transaction);
                }
                fingerprintChanged = true;
            } else {
                fingerprintChanged = false;
            }

            // the stored registration is only reused when app and config are unchanged
            if (!fingerprintChanged && !appChanged && registrationId != null && registered) {
                // Device names are blank-trimmed to null the same way app ids are before
                // comparing.
                String currentDeviceName = deviceName != null && deviceName.trim().length() > 0 ? deviceName : null;
                transaction = ((NotificationDatabase) store).beginTransaction(true);
                String savedDeviceName;
                try {
                    savedDeviceName = ((NotificationDatabase) store).getSetting("last_device_name");
                    if (savedDeviceName != null && savedDeviceName.equals("")) {
                        savedDeviceName = null;
                    }
                } catch (StorageException e) {
                    savedDeviceName = null;
                } finally {
                    ((NotificationDatabase) store).endTransaction(transaction);
                }

                boolean deviceNameChanged;
                if (!(savedDeviceName == null ? currentDeviceName == null : currentDeviceName != null && currentDeviceName.equals(savedDeviceName))) {
                    // The raw name is stored, not the trimmed form used in the comparison.
                    saveLastDeviceName(deviceName);
                    deviceNameChanged = true;
                } else {
                    deviceNameChanged = false;
                }

                transaction = ((NotificationDatabase) store).beginTransaction(true);
                boolean savedPushEnabled;
                try {
                    // A missing setting reads as enabled, matching the default used on a storage
                    // failure.
                    savedPushEnabled = ((NotificationDatabase) store).getBooleanSettingOrDefault("push_enabled", true);
                } catch (StorageException e) {
                    savedPushEnabled = true;
                } finally {
                    ((NotificationDatabase) store).endTransaction(transaction);
                }

                // Starts true and is cleared only when the stored and current values match.
                boolean pushSettingChanged = true;
                if (savedPushEnabled != pushEnabled) {
                    savePushEnabled(pushEnabled);
                } else {
                    pushSettingChanged = false;
                }

                ((BaseServerProxy) this.server).setDeviceToken(registrationId);
                ((BaseServerProxy) this.server).setDeviceId(deviceId);
                // A null tag list becomes empty, so the restored registration always carries a
                // list.
                List<String> tags = loadTags();
                if (tags == null) {
                    tags = new ArrayList<>();
                }
                BXCRegistration restoreRegistration = buildRegistration(context, loadLastAlias(), tags);
                // Any change to device name or push setting drops to the unregistered state while
                // keeping the stored token. For example, a saved push_enabled of true and a
                // current false leads to UnregisteredGcmState.
                if (!deviceNameChanged && !pushSettingChanged) {
                    state = new RegisteredP1PushState(this, registrationId, restoreRegistration);
                } else {
                    state = new UnregisteredGcmState(this);
                }
            } else {
                // The fallback name goes into the registration; app_id stores the name as compared
                // above.
                if (appName == null) {
                    // The fallback only changes appName, which goes into registrations; app_id is
                    // written from appId, computed earlier, so a missing name is stored as "" and
                    // still compares as null next start.
                    appName = "unknownApp";
                }

                transaction = ((NotificationDatabase) store).beginTransaction(false);
                try {
                    ((NotificationDatabase) store).putSetting("app_id", appId != null ? appId : "");
                    transaction.markSuccessful();
                } catch (StorageException e) {
                    // the app id is written again on the next start
                } finally {
                    ((NotificationDatabase) store).endTransaction(transaction);
                }
                saveLastDeviceName(deviceName);
                // Passing null clears the server proxy's token and stores "", which
                // loadRegistrationId reads back as null.
                saveRegistrationId((String) null);
                saveDeviceId((Long) null);
                savePushEnabled(pushEnabled);
                state = new UnregisteredGcmState(this);
            }
        }
    }

    /**
     * An empty stored value maps to null, mirroring saveRegistrationId storing null as "". A
     * storage failure during the read also yields null.
     */
    public String loadRegistrationId() {
        Transactional.Transaction transaction = ((NotificationDatabase) store).beginTransaction(true);
        String registrationId = null;
        try {
            String pushId = ((NotificationDatabase) store).getSetting("registration_id");
            if (pushId == null || !pushId.equals("")) {
                registrationId = pushId;
            }
            transaction.markSuccessful();
        } catch (StorageException e) {
            return registrationId;
        } finally {
            ((NotificationDatabase) store).endTransaction(transaction);
        }
        return registrationId;
    }

    /**
     * The server proxy's token is set before the write, so it changes even when storing fails.
     */
    public void saveRegistrationId(final String registrationId) {
        ((BaseServerProxy) this.server).deviceToken = registrationId;
        Transactional.Transaction transaction = ((NotificationDatabase) store).beginTransaction(false);
        try {
            ((NotificationDatabase) store).putSetting("registration_id", registrationId != null ? registrationId : "");
            transaction.markSuccessful();
        } catch (StorageException e) {
            return;
        } finally {
            ((NotificationDatabase) store).endTransaction(transaction);
        }
    }

    /**
     * Called for each received push, so every delivered message refreshes the stored time and the
     * success flag.
     */
    public final void saveRegistrationTime() {
        Calendar calendar = Calendar.getInstance();
        final Date d = calendar.getTime();
        Transactional.Transaction transaction = ((NotificationDatabase) store).beginTransaction(false);
        try {
            ((NotificationDatabase) store).putDateSetting("last_registration", d);
            transaction.markSuccessful();
        } catch (StorageException e) {
            // the time is written again with the next message
        } finally {
            ((NotificationDatabase) store).endTransaction(transaction);
        }
        // The success flag is written even if storing the time failed; the constructor reads it as
        // last_register_success to allow reuse.
        saveRegisterSuccess(true);
    }

    public final void saveRegisterSuccess(final boolean success) {
        Transactional.Transaction transaction = ((NotificationDatabase) store).beginTransaction(false);
        try {
            ((NotificationDatabase) store).putBooleanSetting("last_register_success", success);
            transaction.markSuccessful();
        } catch (StorageException e) {
            return;
        } finally {
            ((NotificationDatabase) store).endTransaction(transaction);
        }
    }

    /**
     * The constructor compares this stored value with the current setting to decide whether a
     * saved registration can be resumed.
     */
    public final void savePushEnabled(final boolean pushEnabled) {
        Transactional.Transaction transaction = ((NotificationDatabase) store).beginTransaction(false);
        try {
            ((NotificationDatabase) store).putBooleanSetting("push_enabled", pushEnabled);
            transaction.markSuccessful();
        } catch (StorageException e) {
            return;
        } finally {
            ((NotificationDatabase) store).endTransaction(transaction);
        }
    }

    /**
     * null is stored as "", which the constructor reads back as null.
     */
    public final void saveLastDeviceName(final String deviceName) {
        Transactional.Transaction transaction = ((NotificationDatabase) store).beginTransaction(false);
        try {
            ((NotificationDatabase) store).putSetting("last_device_name", deviceName != null ? deviceName : "");
            transaction.markSuccessful();
        } catch (StorageException e) {
            return;
        } finally {
            ((NotificationDatabase) store).endTransaction(transaction);
        }
    }

    /**
     * Like saveRegistrationId, the server proxy is updated first, whatever the outcome of the
     * store write.
     */
    public void saveDeviceId(final Long deviceId) {
        ((BaseServerProxy) this.server).deviceId = deviceId;
        Transactional.Transaction transaction = ((NotificationDatabase) store).beginTransaction(false);
        try {
            ((NotificationDatabase) store).setDeviceId(transaction, deviceId);
            transaction.markSuccessful();
        } catch (StorageException e) {
            return;
        } finally {
            ((NotificationDatabase) store).endTransaction(transaction);
        }
    }

    /**
     * Static, so it takes the machine explicitly and writes through that machine's store.
     */
    public static void saveUnregisterFlag(PushRegistrationMachine machine, boolean unregister) {
        Transactional.Transaction transaction = ((NotificationDatabase) machine.store).beginTransaction(false);
        try {
            ((NotificationDatabase) machine.store).putBooleanSetting("unregister", unregister);
            transaction.markSuccessful();
        } catch (StorageException e) {
            return;
        } finally {
            ((NotificationDatabase) machine.store).endTransaction(transaction);
        }
    }

    /**
     * An empty stored alias maps to null; a failed read also returns null.
     */
    public final String loadLastAlias() {
        Transactional.Transaction transaction = ((NotificationDatabase) store).beginTransaction(true);
        String alias = null;
        try {
            String savedAlias = ((NotificationDatabase) store).getSetting("last_alias");
            if (savedAlias == null || !savedAlias.equals("")) {
                alias = savedAlias;
            }
        } catch (StorageException e) {
            return alias;
        } finally {
            ((NotificationDatabase) store).endTransaction(transaction);
        }
        return alias;
    }

    /**
     * Returns null when nothing is stored or the read fails, so callers must handle null.
     */
    public List<String> loadTags() {
        Transactional.Transaction transaction = ((NotificationDatabase) store).beginTransaction(true);
        List<String> tags = null;
        try {
            tags = ((NotificationDatabase) store).getLastTags(transaction);
            transaction.markSuccessful();
        } catch (StorageException e) {
            // tags read before the failure are still returned
        } finally {
            ((NotificationDatabase) store).endTransaction(transaction);
        }
        return tags;
    }

    /**
     * Compares as sets via containsAll in both directions, ignoring order and duplicates. Saved
     * [a,b] against [b,a,a] is unchanged; null against null is unchanged; null against an empty
     * list is changed.
     */
    public boolean hasTagsChanged(List<String> tags) {
        List<String> lastTags = loadTags();
        if (lastTags == null) {
            return tags == null ? false : true;
        } else if (tags == null) {
            return true;
        } else {
            boolean changed = false;
            if (!lastTags.containsAll(tags)) {
                changed = true;
            } else if (!tags.containsAll(lastTags)) {
                changed = true;
            }
            return changed;
        }
    }

    /**
     * A blank alias counts as none before comparing. Saved null with "  " gives false. Saved "x"
     * with " x" gives true, because non-blank aliases are compared untrimmed.
     */
    public boolean isAliasChanged(String alias) {
        final String finalAlias = alias != null && alias.trim().length() > 0 ? alias : null;
        final String savedAlias = loadLastAlias();
        if (savedAlias == null) {
            if (finalAlias != null) {
                return true;
            }
            return false;
        } else if (finalAlias == null) {
            return true;
        } else {
            if (!finalAlias.equals(savedAlias)) {
                return true;
            }
            return false;
        }
    }

    /**
     * The request is queued, not run here; one made while the current state is not stable waits
     * in the queue until it is (DoRegisterTask).
     */
    public void requestRegistration(Context context, List<String> tags, String alias) throws BXCException {
        try {
            taskQueue.enqueue(new DoRegisterTask(this, context, alias, tags));
        } catch (TaskQueueException e) {
            // A queue failure is rethrown wrapped in BasePushException.
            throw new BasePushException(e);
        }
    }

    /**
     * Queued like requestRegistration.
     */
    public void requestDeregistration(Context context) throws BXCException {
        try {
            taskQueue.enqueue(new UnregisterTask(this, context));
        } catch (TaskQueueException e) {
            throw new BasePushException(e);
        }
    }

    /**
     * Unlike the request methods, an enqueue failure here is logged under "BXCF" and swallowed.
     */
    public void queueUnregisterFinished() {
        try {
            taskQueue.enqueue(new UnregisterFinishedTask(this));
        } catch (TaskQueueException e) {
            Log.e("BXCF", "Error enqueuing task", e);
        }
    }

    /**
     * An enqueue failure propagates to the caller instead of being logged.
     */
    public void queueGatewayRegistration(Context context, String alias, BXCRegistration registration) throws PushException, TaskQueueException {
        taskQueue.enqueue(new GatewayRegisterTask(this, context, alias, registration));
    }

    public void queueUnregisterRequest(Context context) throws TaskQueueException {
        taskQueue.enqueue(new UnregisterRequestTask(this, context));
    }

    public void queueRegistered(String alias, String[] tags, String[] currentTags) {
        try {
            taskQueue.enqueue(new RegisteredTask(this, alias, tags, currentTags));
        } catch (TaskQueueException e) {
            Log.e("BXCF", "Error enqueuing task", e);
        }
    }

    /**
     * An enqueue failure is dropped without logging, as in the other final queue methods below.
     */
    public final void queueDeregistered() {
        try {
            taskQueue.enqueue(new DeregisteredTask(this));
        } catch (TaskQueueException e) {
        }
    }

    public void queueGatewayUnregistration(Context context) throws TaskQueueException {
        taskQueue.enqueue(new GatewayUnregisterTask(this, context));
    }

    public final void queuePingFailure(boolean retry, Throwable exception) {
        try {
            taskQueue.enqueue(new PingFailureTask(this, retry, exception));
        } catch (TaskQueueException e) {
        }
    }

    /**
     * The timed-out state is handed to the task together with the machine.
     */
    public void onStateTimeout(RegistrationEvents state) {
        try {
            taskQueue.enqueue(new StateTimeoutTask(this, state));
        } catch (TaskQueueException e) {
            Log.e("BXCF", "Error queuing onStateTimeout task", e);
        }
    }

    public final void queueRegistrationFailure(BXCRegistration registration, Throwable exception) {
        try {
            taskQueue.enqueue(new RegistrationFailureTask(this, registration, exception));
        } catch (TaskQueueException e) {
        }
    }

    public void queueDeliveryError(Throwable exception) {
        try {
            taskQueue.enqueue(new FailureTask(this, exception));
        } catch (TaskQueueException e) {
            Log.e("BXCF", "Error enqueuing task", e);
        }
    }

    public final void queueDeregistrationError(Throwable exception) {
        try {
            taskQueue.enqueue(new DeregistrationErrorTask(this, exception));
        } catch (TaskQueueException e) {
        }
    }

    public final void queueRegistrationSuccess(BXCRegistration registration, String[] tags, String[] currentTags, Long deviceId) {
        try {
            taskQueue.enqueue(new RegistrationSuccessTask(this, deviceId, registration, tags, currentTags));
        } catch (TaskQueueException e) {
        }
    }

    public void queueRegistrationError(Throwable exception) {
        try {
            taskQueue.enqueue(new ErrorTask(this, exception));
        } catch (TaskQueueException e) {
            Log.e("BXCF", "Error enqueuing task", e);
        }
    }

    public final void queuePingSuccess(boolean enabled) {
        try {
            taskQueue.enqueue(new PingSuccessTask(this, enabled));
        } catch (TaskQueueException e) {
        }
    }

    /**
     * Each record method applies one event to the current state and keeps whatever state the
     * handler returns, so the transition rules live in the state classes, not here.
     */
    public void recordRegistered(BXCRegistration registration, String[] currentTags, String[] newTags) {
        TextBuilder.appendPart(this.state, new StringBuilder(), ": p1PushRegistered ->");
        this.state = this.state.onP1PushRegistered(registration, currentTags, newTags);
        TextBuilder.startBuilder("p1PushRegistered -> ").append(this.state.getStateName()).toString();
    }

    public void recordRegistrationFailure(BXCRegistration registration, Throwable exception) {
        TextBuilder.appendPart(this.state, new StringBuilder(), ": p1PushRegistrationFailed ->");
        this.state = this.state.onP1PushRegistrationFailed(registration, exception);
        TextBuilder.startBuilder("p1PushRegistrationFailed -> ").append(this.state.getStateName()).toString();
    }

    public void recordPingFailure(boolean isRegistered, Throwable exception) {
        TextBuilder.appendPart(this.state, new StringBuilder(), ": p1PingFailed ->");
        this.state = this.state.onP1PingFailed(isRegistered, exception);
        TextBuilder.startBuilder("p1PingFailed -> ").append(this.state.getStateName()).toString();
    }

    public void recordPingSuccess(boolean isRegistered) {
        TextBuilder.appendPart(this.state, new StringBuilder(), ": p1PingSuccess ->");
        this.state = this.state.onP1PingSuccess(isRegistered);
        TextBuilder.startBuilder("p1PingSuccess -> ").append(this.state.getStateName()).toString();
    }

    public void recordDeregistrationError(Throwable exception) {
        TextBuilder.appendPart(this.state, new StringBuilder(), ": p1PushDeregistrationFailed ->");
        this.state = this.state.onP1PushUnregistrationFailed(exception);
        TextBuilder.startBuilder("p1PushDeregistrationFailed -> ").append(this.state.getStateName()).toString();
    }

    public void recordUnregistered() {
        TextBuilder.appendPart(this.state, new StringBuilder(), ": p1PushUnregistered ->");
        this.state = this.state.onP1PushUnregistered();
        TextBuilder.startBuilder("p1PushUnregistered -> ").append(this.state.getStateName()).toString();
    }

    public void recordGatewayFailure(Context context, BXCRegistration registration, Throwable exception) {
        TextBuilder.appendPart(this.state, new StringBuilder(), ": gatewayRegistrationFailed ->");
        // A gateway registration failure is delivered to the state as a GCM error.
        this.state = this.state.onGcmError(context, exception);
        TextBuilder.startBuilder("gatewayRegistrationFailed -> ").append(this.state.getStateName()).toString();
    }

    /**
     * Rethrows the exception only to dispatch on its type. Only a BXCServerException without a
     * networkResponse counts as retryable. A server exception carrying a response, or any other
     * type such as an IOException, returns false.
     */
    public boolean isRetryableError(Throwable exception) {
        try {
            throw exception;
        } catch (BXCServerException bxcServerException) {
            if (bxcServerException.networkResponse == null) {
                return true;
            }
        } catch (Throwable th) {
        }
        return false;
    }

    /**
     * Each element is turned into its toString form, so [1,"a"] becomes {"1","a"}.
     */
    public final String[] parseJsonArray(JSONArray jsonArray) throws JSONException {
        String[] array = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            array[i] = jsonArray.get(i).toString();
        }
        return array;
    }

    public final BXCRegistration buildRegistration(Context context, String alias, List<String> tags) {
        // The installation id is fetched at most once per machine and only when the config enables
        // UDIDs; otherwise deviceUdid stays null in the registration.
        if (config.isEnableUDID() && deviceUdid == null) {
            deviceUdid = InstallationId.getInstallationId(context);
            TextBuilder.startBuilder("UDID: ").append(deviceUdid).toString();
        }
        // The expiry date comes from CryptoUtil using this fixed argument.
        Date expires = CryptoUtil.expiryDate(30000L);
        String senderIdHash;
        try {
            senderIdHash = CryptoUtil.hashSha(config.getSenderId());
        } catch (NoSuchAlgorithmException e) {
            Log.w("BXCF", "SHA algorithm not present");
            // Without SHA support, the registration is still built, with an empty sender-id hash.
            senderIdHash = "";
        }
        // Uses the current pushEnabled, appName (possibly the fallback) and apiKey fields, so
        // later changes to those fields show up in the next registration built.
        BXCRegistration registration = new BXCRegistration(alias, deviceUdid, expires, config.getMode(), pushEnabled, tags, appName, apiKey, senderIdHash);
        registration.setDeviceName(deviceName);
        return registration;
    }

    /**
     * Static forwarder that queues the failure on the given machine.
     */
    public static void forwardRegistrationFailure(PushRegistrationMachine machine, BXCRegistration registration, Throwable exception) {
        machine.queueRegistrationFailure(registration, exception);
    }

    /**
     * The error message is queued for processing rather than applied to the state here.
     */
    @Override
    public void onError(Context context, String errMsg) {
        try {
            taskQueue.enqueue(new GatewayRegistrationErrorTask(this, context, errMsg));
        } catch (TaskQueueException e) {
            Log.e("BXCF", "Error enqueuing task", e);
        }
    }

    @Override
    public void onMessage(Context context, Bundle data) {
        // Marks the registration successful before handing the data to Boxcar.pushReceived, so a
        // delivered push lets the next start resume the saved registration.
        saveRegistrationTime();
        Boxcar.pushReceived(context, data);
    }

    /**
     * The new registration id is queued; it is stored and applied to the state by the queued task,
     * not here.
     */
    @Override
    public void onRegistered(Context context, String registrationId) {
        try {
            taskQueue.enqueue(new GatewayRegisteredTask(this, context, registrationId));
        } catch (TaskQueueException e) {
            Log.e("BXCF", "Error enqueuing task", e);
        }
    }

    @Override
    public void onUnregistered(Context context, String registrationId) {
        try {
            taskQueue.enqueue(new GatewayUnregisteredTask(this, context, registrationId));
        } catch (TaskQueueException e) {
            Log.e("BXCF", "Error enqueuing task", e);
        }
    }

    /**
     * The retry interval and registration id are passed on to the queued task unchanged.
     */
    @Override
    public void onRetryScheduled(Context context, String registrationId, int interval) {
        try {
            taskQueue.enqueue(new GatewayRecoverableErrorTask(this, interval, context, registrationId));
        } catch (TaskQueueException e) {
            Log.e("BXCF", "Error enqueuing task", e);
        }
    }
}
