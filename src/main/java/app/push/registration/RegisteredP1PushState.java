/*
 * Stable state in which both the push gateway and the P1 push service hold a registration, so
 * getPushState reports registered and no timeout runs. Changed tags or alias restart from the
 * gateway step, while unchanged ones are confirmed at once through queueRegistered. Non-retryable
 * P1 failures and failed pings go back to RegisteringGcmState, and gateway loss ends in
 * UnregisteredGcmState. Unregistration passes through UnregisteringP1PushState and then
 * RegisteredGcmState until the gateway confirms. tryCheckRegistration pings the service only when
 * the stored registration time is missing or at least a day old.
 */
package app.push.registration;

import android.content.Context;
import android.util.Log;

import storage.StorageException;
import app.db.migration.NotificationDatabase;
import storage.Transactional.Transaction;

import io.boxcar.push.BXCConfig;
import io.boxcar.push.Boxcar;
import io.boxcar.push.dispatch.TaskQueueException;
import io.boxcar.push.gateway.PushException;
import io.boxcar.push.model.BXCRegistration;

import java.util.Date;
import java.util.List;

public class RegisteredP1PushState extends BaseRegistrationState
{
    public RegisteredP1PushState(PushRegistrationMachine link, String gcmId, BXCRegistration creg)
    {
        // super(link) with the machine cancels any pending timeout, and because isStable() is true
        // no new one is set.
        super(link);
        this.gcmId = gcmId;
        this.registration = creg;
    }

    @Override
    public RegistrationEvents register(Context context, BXCConfig config, BXCRegistration registration)
    {
        if (manager.hasTagsChanged(registration.getTags()) || manager.isAliasChanged(registration.getUsername()))
        {
            // Takes the sender id from the config argument, whereas the failure paths below read
            // manager.config.
            String senderId = config.getSenderId();
            try
            {
                manager.taskQueue.enqueue(new GatewayRegisterTask(manager, context, senderId, registration));
            }
            catch (Exception ex)
            {
                // Any exception from enqueue is only logged, and the move to RegisteringGcmState
                // happens anyway.
                Log.e("BXCF", "Error scheduling registration task", ex);
            }

            return new RegisteringGcmState(manager, registration);
        }
        else
        {
            // Nothing changed, so no request is sent: the current tags are reported as added and
            // none as deleted, and the state stays.
            List<String> tags = registration.getTags();
            String[] tagarray = new String[tags.size()];
            tags.toArray(tagarray);
            manager.queueRegistered(gcmId, tagarray, new String[ 0 ]);

            return this;
        }
    }

    @Override
    public RegistrationEvents unregister(Context context)
    {
        try
        {
            manager.taskQueue.enqueue(new UnregisterRequestTask(manager, context));
            // The gateway id goes along so that it survives into RegisteredGcmState once P1
            // unregistration succeeds.
            return new UnregisteringP1PushState(manager, gcmId, context);
        }
        catch (TaskQueueException ex)
        {
            Log.e("BXCF", "Error scheduling unregistration task", ex);
            return this;
        }
    }

    @Override
    public RegistrationEvents onGcmRegistered(Context context, String gcmId)
    {
        try
        {
            // The new gateway id is saved, then the stored registration is sent to P1 again under
            // it.
            super.onGcmRegistered(context, gcmId);
            manager.taskQueue.enqueue(new RegisterRequestTask(manager, context, this.registration));
            return new RegisteringP1State(manager, gcmId, this.registration);
        }
        catch (TaskQueueException ex)
        {
            Log.e("BXCF", "Error scheduling registration task", ex);

            manager.queueDeliveryError(ex);
            // The copy constructor keeps the registration but clears the gateway id.
            return new UnregisteredGcmState(this);
        }
    }

    @Override
    public RegistrationEvents onGcmUnregistered(Context context, String gcmId)
    {
        super.onGcmUnregistered(context, gcmId);

        // Losing the gateway while registered is reported as a delivery error before falling back.
        PushException error = new PushException("Push gateway unregistered: " + gcmId);
        manager.queueDeliveryError(error);
        return new UnregisteredGcmState(manager);
    }

    @Override
    public RegistrationEvents onGcmErrorMessage(Context context, String error)
    {
        super.onGcmErrorMessage(context, error);

        PushException gcmError = new PushException("Unexpected push gateway error: " + error);
        manager.queueDeliveryError(gcmError);
        return new UnregisteredGcmState(manager);
    }

    @Override
    public RegistrationEvents onP1PushRegistered(BXCRegistration registration, String[] addedTags, String[] deletedTags)
    {
        // Keeps the confirmed registration so that later resends use it; the base only logs.
        this.registration = registration;
        return super.onP1PushRegistered(registration, addedTags, deletedTags);
    }

    @Override
    public RegistrationEvents onP1PushRegistrationFailed(BXCRegistration registration, Throwable ex)
    {
        super.onP1PushRegistrationFailed(registration, ex);

        // Retryable errors keep the current registration; any other error is reported, and
        // registration restarts from the gateway step with the failed registration.
        if (manager.isRetryableError(ex))
            return this;
        else
        {
            try
            {
                String senderId = manager.config.getSenderId();
                Context ctx = manager.appContext;
                manager.queueDeliveryError(ex);
                manager.queueGatewayRegistration(ctx, senderId, registration);
            }
            catch (Exception gcmException)
            {
                Log.e("BXCF", "Error scheduling registration task", gcmException);
            }

            return new RegisteringGcmState(manager, registration);
        }
    }

    @Override
    public RegistrationEvents onP1PushUnregistrationFailed(Throwable ex)
    {
        super.onP1PushUnregistrationFailed(ex);

        try
        {
            manager.queueRegistrationError(ex);
            manager.queueGatewayUnregistration(manager.appContext);
        }
        catch (TaskQueueException gcmException)
        {
            Log.e("BXCF", "Error scheduling unregistration task", gcmException);
        }

        // Reports the failure and still unregisters from the gateway, then waits in
        // RegisteredGcmState for the gateway's onGcmUnregistered.
        return new RegisteredGcmState(manager, this.gcmId, this.registration);
    }

    @Override
    public RegistrationEvents onP1PingFailed(boolean needsRereg, Throwable ex)
    {
        StringBuilder message = new StringBuilder();
        message.append(getStateName());
        message.append(": onP1PingFailed");

        // A retryable ping failure keeps the state. When needsRereg is set, the tags from
        // manager.loadTags() are announced again with none deleted.
        if (manager.isRetryableError(ex))
        {
            if (needsRereg)
            {
                List<String> tagset = manager.loadTags();
                String[] tags = new String[ tagset.size() ];
                tagset.toArray(tags);
                manager.queueRegistered(gcmId, tags, new String[ 0 ]);
            }

            return this;
        }
        else
        {
            // Non-retryable: start over at the gateway with the stored registration, moving on
            // even if queueing failed.
            try
            {
                String senderId = manager.config.getSenderId();
                Context ctx = manager.appContext;
                manager.queueGatewayRegistration(ctx, senderId, this.registration);
            }
            catch (Exception gcmException)
            {
                Log.e("BXCF", "Error scheduling registration task", gcmException);
            }

            return new RegisteringGcmState(manager, this.registration);
        }
    }

    @Override
    public RegistrationEvents onP1PushUnregistered()
    {
        super.onP1PushUnregistered();

        try
        {
            manager.queueUnregisterFinished();
            manager.queueGatewayUnregistration(manager.appContext);
        }
        catch (TaskQueueException gcmException)
        {
            Log.e("BXCF", "Error scheduling unregistration task", gcmException);
        }

        // P1 is done, so the state waits in RegisteredGcmState for the gateway's
        // onGcmUnregistered, which leads to UnregisteredGcmState.
        return new RegisteredGcmState(manager, this.gcmId, this.registration);
    }

    @Override
    public RegistrationEvents tryCheckRegistration(Context context, BXCConfig config, BXCRegistration registration)
    {
        //If we may need to do a heartbeat check what the last
        //successful one was
        boolean useHeartbeatCheck = false;
        Date lastHeartbeat = null;
        // The store must be a NotificationDatabase for these casts. The transaction is marked
        // successful only after the date is read, and it is always ended in finally.
        Transaction transaction = ((NotificationDatabase)manager.store).beginTransaction(true);
        try
        {
            String key = ((NotificationDatabase)manager.store).tag;
            lastHeartbeat = ((NotificationDatabase)manager.store).getSettingDate("last_registration");
            transaction.markSuccessful();
        }
        catch (StorageException ex)
        {
            // without a stored time a ping is sent below
        }
        finally
        {
            ((NotificationDatabase)manager.store).endTransaction(transaction);
        }

        if (lastHeartbeat != null)
        {
            Date now = new Date();
            // 24 hours is 86,400,000 ms. For example, a registration 25 hours ago gives
            // 90,000,000, which is not below the limit, so a ping is sent; one 2 hours ago skips
            // it.
            useHeartbeatCheck = now.getTime() - lastHeartbeat.getTime() < (1000 * 60 * 60 * 24);

            String message = "Last registration time: " + lastHeartbeat;
        }

        if (!useHeartbeatCheck)
        {
            try
            {
                manager.taskQueue.enqueue(new PingRequestTask(manager, context, false));
                // Waits in RegisteringP1State, with the registration passed in, for the ping
                // result.
                return new RegisteringP1State(manager, gcmId, registration);
            }
            catch (TaskQueueException ex)
            {
                Log.e("BXCF", "Error scheduling ping task", ex);
                return this;
            }
        }
        else
            return this;
    }

    @Override
    public Boxcar.PushState getPushState()
    {
        return Boxcar.PushState.registered;
    }

    @Override
    public String getStateName()
    {
        return "registeredP1PushState";
    }

    @Override
    public boolean isStable()
    {
        return true;
    }
}
