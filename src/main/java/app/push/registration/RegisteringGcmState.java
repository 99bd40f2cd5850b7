/*
 * Unstable state that waits for the push gateway to answer a registration request, with the shared
 * 60-second timeout running and getPushState reporting unregistered. A gateway id moves it on by
 * queueing the P1 registration and entering RegisteringP1State. Gateway errors queue a delivery
 * error and fall back to UnregisteredGcmState, which drops the gateway id. Recoverable gateway
 * errors stay here but swap in a longer timeout, and all four P1 push results are refused with
 * UnexpectedTransitionException.
 */
package app.push.registration;

import android.content.Context;
import android.util.Log;

import io.boxcar.push.BXCConfig;
import io.boxcar.push.Boxcar;
import io.boxcar.push.dispatch.TaskQueueException;
import io.boxcar.push.gateway.PushException;
import io.boxcar.push.model.BXCRegistration;
import io.boxcar.push.registration.impl.UnexpectedTransitionException;

import java.util.concurrent.TimeUnit;

public class RegisteringGcmState extends BaseRegistrationState
{

    public int retryCount = 0;

    public RegisteringGcmState(PushRegistrationMachine link, BXCRegistration registration)
    {
        super(link);
        // The registration is kept so that the P1 request sent once the gateway answers uses it.
        this.registration = registration;
        this.retryCount = 0;
    }

    @Override
    public RegistrationEvents register(Context context, BXCConfig config, BXCRegistration registration)
    {
        try
        {
            // A repeated register sends another gateway request but keeps this state and its
            // stored registration; failures are only logged.
            manager.taskQueue.enqueue(new GatewayRegisterTask(manager, context, config.getSenderId(), registration));
        }
        catch (Exception e)
        {
            Log.e("BXCF", "Error registering GCM", e);
        }

        return this;
    }

    @Override
    public RegistrationEvents unregister(Context context)
    {
        try
        {
            // Both outcomes end in UnregisteredGcmState; only a failure to queue also reports a
            // registration error.
            manager.taskQueue.enqueue(new GatewayUnregisterTask(manager, context));
            return new UnregisteredGcmState(this);
        }
        catch (TaskQueueException ex)
        {
            Log.e("BXCF", "Error scheduling unregistration task", ex);

            manager.queueRegistrationError(ex);
            return new UnregisteredGcmState(this);
        }
    }

    @Override
    public RegistrationEvents onGcmRegistered(Context context, String gcmId)
    {
        // Saves the new id, then asks P1 to register it with the stored registration.
        super.onGcmRegistered(context, gcmId);

        try
        {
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
        return new UnregisteredGcmState(this);
    }

    @Override
    public RegistrationEvents onGcmErrorMessage(Context context, String error)
    {
        super.onGcmErrorMessage(context, error);

        PushException gcmError = new PushException("Unexpected push gateway error: " + error);
        manager.queueDeliveryError(gcmError);

        return new UnregisteredGcmState(this);
    }

    @Override
    public RegistrationEvents onGcmError(Context context, Throwable exception)
    {
        super.onGcmError(context, exception);

        // Unlike the base default, a gateway exception here ends the attempt and is reported as a
        // delivery error.
        manager.queueDeliveryError(exception);
        return new UnregisteredGcmState(this);
    }

    @Override
    public RegistrationEvents onGcmRecoverableError(Context context, String error, int retryInMs)
    {
        String msg = getStateName() + ": onGCMRecoverableError";

        // This replaces the pending timeout. With integer division, retryInMs 0 gives 60000 /
        // 1000 = 60 seconds, and 1500 gives 61.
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
        // Each of the four P1 results gets base logging, then UnexpectedTransitionException.
        throw new UnexpectedTransitionException();
    }

    @Override
    public RegistrationEvents onP1PushRegistrationFailed(BXCRegistration registration, Throwable ex)
    {
        super.onP1PushRegistrationFailed(registration, ex);
        throw new UnexpectedTransitionException();
    }

    @Override
    public RegistrationEvents onP1PushUnregistrationFailed(Throwable ex)
    {
        super.onP1PushUnregistrationFailed(ex);
        throw new UnexpectedTransitionException();
    }

    @Override
    public RegistrationEvents onP1PushUnregistered()
    {
        super.onP1PushUnregistered();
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
        return "registeringGCMState";
    }

    @Override
    public boolean isStable()
    {
        return false;
    }
}
