/*
 * Registration state for the period after the push gateway has given a token, while the request to
 * the notification server is outstanding. A gateway token event queues the server request. Server
 * success stores the tags and alias, notifies the listener and moves to RegisteredP1PushState.
 * Gateway or server errors are queued as errors and drop back to UnregisteredGcmState. Ping
 * outcomes either confirm registration or restart gateway registration. Because isStable is false,
 * new register requests wait instead of reaching this state.
 */
package app.push.registration;

import android.content.Context;
import android.util.Log;

import io.boxcar.push.BXCConfig;
import io.boxcar.push.Boxcar;
import io.boxcar.push.dispatch.TaskQueueException;
import io.boxcar.push.gateway.PushException;
import io.boxcar.push.model.BXCRegistration;

import java.util.ArrayList;
import java.util.List;

import storage.StorageException;
import storage.Transactional;
import app.db.migration.NotificationDatabase;

public class RegisteringP1State extends BaseRegistrationState {
    /**
     * Gateway token for this device. It is replaced when the gateway reports a new one and is
     * carried into each following state.
     */
    public String deviceToken;

    public RegisteringP1State(PushRegistrationMachine manager, String deviceToken, BXCRegistration registration) {
        super(manager);
        this.deviceToken = deviceToken;
        this.registration = registration;
    }

    @Override
    public RegistrationEvents onGcmRegistered(Context context, String deviceToken) {
        // The new token is stored before the superclass hook runs, and then the server request is
        // queued. If enqueueing fails, the error is only logged and the state stays as it is, with
        // no request sent.
        this.deviceToken = deviceToken;
        super.onGcmRegistered(context, deviceToken);
        try {
            this.manager.taskQueue.enqueue(new RegisterRequestTask(this.manager, context, this.registration));
        } catch (TaskQueueException e) {
            Log.e("BXCF", "Error scheduling registration task", e);
        }
        return this;
    }

    @Override
    public RegistrationEvents onGcmUnregistered(Context context, String mId) {
        super.onGcmUnregistered(context, mId);
        // An unexpected gateway unregistration in this phase is reported as a delivery error, and
        // the machine falls back to UnregisteredGcmState.
        this.manager.queueDeliveryError(new PushException("Unexpected push gateway unregistration - id : " + mId));
        return new UnregisteredGcmState(this.manager);
    }

    @Override
    public RegistrationEvents onGcmErrorMessage(Context context, String mError) {
        super.onGcmErrorMessage(context, mError);
        this.manager.queueDeliveryError(new PushException("Unexpected push gateway error: " + mError));
        return new UnregisteredGcmState(this.manager);
    }

    @Override
    public RegistrationEvents onP1PushRegistered(BXCRegistration registration, String[] tags, String[] deprecatedTags) {
        super.onP1PushRegistered(registration, tags, deprecatedTags);
        // Keeps the registration the server returned, because this is the one passed to the next
        // state.
        this.registration = registration;
        // persist the subscribed tags
        Transactional.Transaction tagsTransaction = ((NotificationDatabase) this.manager.store).beginTransaction(false);
        try {
            List<String> tagList = new ArrayList<>(tags.length);
            for (int i = 0; i < tags.length; i++) {
                tagList.add(tags[i]);
            }
            ((NotificationDatabase) this.manager.store).setLastTags(tagsTransaction, tagList);
            tagsTransaction.markSuccessful();
        } catch (StorageException ignored) {
        } finally {
            ((NotificationDatabase) this.manager.store).endTransaction(tagsTransaction);
        }
        String currentAlias = registration.getUsername();
        Transactional.Transaction aliasTransaction = ((NotificationDatabase) this.manager.store).beginTransaction(false);
        try {
            ((NotificationDatabase) this.manager.store).putSetting("last_alias", currentAlias == null ? "" : currentAlias);
            aliasTransaction.markSuccessful();
        } catch (StorageException ignored) {
        } finally {
            ((NotificationDatabase) this.manager.store).endTransaction(aliasTransaction);
        }
        // The listener is queued only after both writes have been tried, whether or not they
        // succeeded.
        this.manager.queueRegistered(this.deviceToken, tags, deprecatedTags);
        return new RegisteredP1PushState(this.manager, this.deviceToken, this.registration);
    }

    @Override
    public RegistrationEvents onP1PushRegistrationFailed(BXCRegistration registration, Throwable cause) {
        super.onP1PushRegistrationFailed(registration, cause);
        // A server rejection goes to the delivery-error path and resets the machine to
        // UnregisteredGcmState.
        this.manager.queueDeliveryError(cause);
        return new UnregisteredGcmState(this.manager);
    }

    @Override
    public RegistrationEvents onP1PushUnregistered() {
        super.onP1PushUnregistered();
        try {
            // Signals that unregistering has finished and queues the gateway unregistration with
            // the machine's application context. Any scheduling error is only logged, and the move
            // to RegisteredGcmState happens anyway, keeping the token.
            this.manager.queueUnregisterFinished();
            this.manager.queueGatewayUnregistration(this.manager.appContext);
        } catch (Exception e) {
            Log.e("BXCF", "Error scheduling unregistration task", e);
        }
        return new RegisteredGcmState(this.manager, this.deviceToken, this.registration);
    }

    @Override
    public RegistrationEvents onP1PushUnregistrationFailed(Throwable cause) {
        super.onP1PushUnregistrationFailed(cause);
        // This failure goes to queueRegistrationError, not to the delivery-error path used for the
        // other failures.
        this.manager.queueRegistrationError(cause);
        return new UnregisteredGcmState(this.manager);
    }

    @Override
    public RegistrationEvents onP1PingSuccess(boolean enabled) {
        String message = getStateName() + ": onP1PingSuccess";
        // If enabled, the listener is told again using the saved tags; for example, a saved list
        // [a, b] becomes {"a", "b"}, with no deprecated tags. In both cases the state becomes
        // RegisteredP1PushState.
        if (enabled) {
            List<String> saved = this.manager.loadTags();
            String[] tags = new String[saved.size()];
            saved.toArray(tags);
            this.manager.queueRegistered(this.deviceToken, tags, new String[0]);
            return new RegisteredP1PushState(this.manager, this.deviceToken, this.registration);
        } else {
            return new RegisteredP1PushState(this.manager, this.deviceToken, this.registration);
        }
    }

    @Override
    public RegistrationEvents onP1PingFailed(boolean enabled, Throwable cause) {
        String message = getStateName() + ": onP1PingFailed";
        // A retryable error is handled exactly like a successful ping. Any other error schedules
        // gateway registration again with the configured sender id and moves to
        // RegisteringGcmState, even if scheduling fails.
        if (this.manager.isRetryableError(cause)) {
            if (enabled) {
                List<String> saved = this.manager.loadTags();
                String[] tags = new String[saved.size()];
                saved.toArray(tags);
                this.manager.queueRegistered(this.deviceToken, tags, new String[0]);
                return new RegisteredP1PushState(this.manager, this.deviceToken, this.registration);
            } else {
                return new RegisteredP1PushState(this.manager, this.deviceToken, this.registration);
            }
        } else {
            try {
                this.manager.queueGatewayRegistration(this.manager.appContext, this.manager.config.getSenderId(), this.registration);
            } catch (Exception e) {
                Log.e("BXCF", "Error scheduling registration task", e);
            }
        }
        return new RegisteringGcmState(this.manager, this.registration);
    }

    @Override
    public RegistrationEvents register(Context context, BXCConfig config, BXCRegistration registration) {
        // A register call while this request is in flight is ignored, and the state is kept.
        return this;
    }

    @Override
    public String getStateName() {
        return "registeringP1PushState";
    }

    @Override
    public RegistrationEvents unregister(Context context) {
        // Only the gateway side is unregistered. If the task is queued, the state becomes
        // RegisteredGcmState; if queuing fails, it stays here.
        try {
            this.manager.taskQueue.enqueue(new GatewayUnregisterTask(this.manager, context));
            return new RegisteredGcmState(this.manager, this.deviceToken, this.registration);
        } catch (TaskQueueException e) {
            Log.e("BXCF", "Error scheduling unregistration task", e);
            return this;
        }
    }

    @Override
    public Boxcar.PushState getPushState() {
        return Boxcar.PushState.registering;
    }

    @Override
    public boolean isStable() {
        return false;
    }
}
