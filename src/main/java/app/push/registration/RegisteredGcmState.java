/*
 * Covers the point where the push gateway has issued an id but the P1 push service has not
 * confirmed a registration, so getPushState reports unregistered and a timeout runs. register
 * either restarts the gateway step, when tags or alias changed, or goes straight to P1
 * registration. Gateway unregistration or a gateway error message drops to UnregisteredGcmState.
 * Any P1 push result arriving here is refused with UnexpectedTransitionException.
 */
package app.push.registration;

import android.content.Context;
import android.util.Log;

import io.boxcar.push.BXCConfig;
import io.boxcar.push.Boxcar;
import io.boxcar.push.dispatch.TaskQueueException;
import io.boxcar.push.model.BXCRegistration;
import io.boxcar.push.registration.impl.UnexpectedTransitionException;

import java.util.concurrent.TimeUnit;

public class RegisteredGcmState extends BaseRegistrationState
{
    /**
     * Declared again here, so it hides the inherited gcmId: the constructor and onGcmRegistered
     * set this copy, while the inherited field stays null from super(link).
     */
    public String gcmId;
    public int retryCount = 0;

    public RegisteredGcmState(PushRegistrationMachine link, String gcmId, BXCRegistration creg)
    {
        // super(link) takes the machine overload, so it resets the shared timeout and starts a new
        // 60-second one.
        super(link);
        this.gcmId = gcmId;
        this.registration = creg;
        this.retryCount = 0;
    }

    @Override
    public RegistrationEvents register(Context context, BXCConfig config, BXCRegistration registration)
    {
        try
        {
            // A change of tags or alias needs a new gateway registration first; otherwise the
            // known gateway id is reused for the P1 request.
            if (manager.hasTagsChanged(registration.getTags()) || manager.isAliasChanged(registration.getUsername()))
            {
                String senderId = manager.config.getSenderId();

                manager.taskQueue.enqueue(new GatewayRegisterTask(manager, context, senderId, registration));

                return new RegisteringGcmState(manager, registration);
            }

            // The task gets the registration passed in, while the next state carries the stored
            // this.registration.
            manager.taskQueue.enqueue(new RegisterRequestTask(manager, context, registration));
            return new RegisteringP1State(manager, gcmId, this.registration);
        }
        catch (TaskQueueException ex)
        {
            Log.e("BXCF", "Error scheduling registration task", ex);

            // If the queue rejects the task, the state stays put and only a log line records it.
            return this;
        }
    }

    @Override
    public RegistrationEvents unregister(Context context)
    {
        try
        {
            manager.taskQueue.enqueue(new GatewayUnregisterTask(manager, context));
            // Stays here after requesting gateway unregistration; the move to UnregisteredGcmState
            // happens when onGcmUnregistered arrives.
            return this;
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
        super.onGcmRegistered(context, gcmId);
        // Adopts the new id so that a later P1 registration from this state uses it.
        this.gcmId = gcmId;
        return this;
    }

    @Override
    public RegistrationEvents onGcmUnregistered(Context context, String gcmId)
    {
        super.onGcmUnregistered(context, gcmId);
        return new UnregisteredGcmState(manager);
    }

    @Override
    public RegistrationEvents onGcmErrorMessage(Context context, String error)
    {
        super.onGcmErrorMessage(context, error);
        return new UnregisteredGcmState(manager);
    }

    @Override
    public RegistrationEvents onGcmRecoverableError(Context context, String error, int retryInMs)
    {
        String msg = getStateName() + ": onGCMRecoverableError";

        // This replaces the pending timeout. With integer division, retryInMs 30 gives (30 +
        // 60000) / 1000 = 60 seconds, and 5000 gives 65.
        int adjustment = 1000 * 60;
        retryCount++;

        int gcmSeconds = Math.round((retryInMs + adjustment) / 1000);
        scheduleTimeout(this, manager, gcmSeconds, TimeUnit.SECONDS);

        return this;
    }

    @Override
    public RegistrationEvents onP1PushRegistered(BXCRegistration registration, String[] addedTags, String[] deletedTags)
    {
        super.onP1PushRegistered(registration, addedTags, deletedTags);
        // Base logging runs first, then UnexpectedTransitionException goes to the caller in place
        // of a next state.
        throw new UnexpectedTransitionException();
    }

    @Override
    public RegistrationEvents onP1PushRegistrationFailed(BXCRegistration registration, Throwable ex)
    {
        super.onP1PushRegistrationFailed(registration, ex);
        throw new UnexpectedTransitionException();
    }

    @Override
    public RegistrationEvents onP1PushUnregistered()
    {
        super.onP1PushUnregistered();
        throw new UnexpectedTransitionException();
    }

    @Override
    public RegistrationEvents onP1PushUnregistrationFailed(Throwable ex)
    {
        super.onP1PushUnregistrationFailed(ex);
        throw new UnexpectedTransitionException();
    }

    @Override
    public Boxcar.PushState getPushState()
    {
        return Boxcar.PushState.unregistered;
    }

    @Override
    public String getStateName()
    {
        return "registeredGCMState";
    }

    @Override
    public boolean isStable()
    {
        return false;
    }
}
