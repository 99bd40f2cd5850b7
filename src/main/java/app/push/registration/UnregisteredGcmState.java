/*
 * Stable resting state with no active registration, reported as unregistered and with no timeout
 * running. register sends the P1 request directly when a gateway id is held, and otherwise starts
 * gateway registration; unregister only confirms completion.
 */
package app.push.registration;

import android.content.Context;
import android.util.Log;

import io.boxcar.push.BXCConfig;
import io.boxcar.push.Boxcar;
import io.boxcar.push.dispatch.TaskQueueException;
import io.boxcar.push.model.BXCRegistration;

public class UnregisteredGcmState extends BaseRegistrationState
{
    public UnregisteredGcmState(PushRegistrationMachine link)
    {
        super(link);
    }

    /**
     * Keeps the machine and registration from the previous state but always clears the gateway id.
     */
    public UnregisteredGcmState(BaseRegistrationState link)
    {
        super(link);
        gcmId = null;
    }

    @Override
    public RegistrationEvents register(Context context, BXCConfig config, BXCRegistration registration)
    {
        // Stores the requested registration first, so both branches and the next state use it.
        this.registration = registration;

        if (gcmId != null)
        {
            try
            {
                manager.taskQueue.enqueue(new RegisterRequestTask(manager, context, this.registration));
            }
            catch (TaskQueueException ex)
            {
                Log.e("BXCF", "Error scheduling registration task", ex);
            }
            // Moves to RegisteringP1State even when the task could not be queued; the failure is
            // only logged.
            return new RegisteringP1State(manager, gcmId, this.registration);
        }
        else
        {
            try
            {
                manager.taskQueue.enqueue(new GatewayRegisterTask(manager, context, config.getSenderId(), registration));
                return new RegisteringGcmState(manager, registration);
            }
            catch (TaskQueueException ex)
            {
                // Queueing failed, so the error is reported and the state stays.
                manager.queueDeliveryError(ex);
            }

            return this;
        }
    }

    @Override
    public RegistrationEvents unregister(Context context)
    {
        // Already unregistered: reports the unregistration as finished without sending any
        // request.
        manager.queueUnregisterFinished();
        return this;
    }

    @Override
    public RegistrationEvents onGcmRegistered(Context context, String gcmId)
    {
        // Saves the id through the base but does not set this.gcmId, so a later register still
        // takes the gateway path.
        super.onGcmRegistered(context, gcmId);
        return this;
    }

    @Override
    public Boxcar.PushState getPushState()
    {
        return Boxcar.PushState.unregistered;
    }

    @Override
    public String getStateName()
    {
        return "unregisteredGCMState";
    }

    @Override
    public boolean isStable()
    {
        return true;
    }
}
