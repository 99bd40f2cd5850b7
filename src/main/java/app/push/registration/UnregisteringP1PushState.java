/*
 * Unstable state that waits for the P1 push service to confirm unregistration, reported as
 * unregistering with the 60-second timeout running. On success it reports the unregistration
 * finished, asks the gateway to unregister using the stored Context, and moves to
 * RegisteredGcmState to await the gateway. Failures and most gateway events end in
 * UnregisteredGcmState, and register is ignored while it waits.
 */
package app.push.registration;

import android.content.Context;
import android.util.Log;

import io.boxcar.push.BXCConfig;
import io.boxcar.push.Boxcar;
import io.boxcar.push.dispatch.TaskQueueException;
import io.boxcar.push.model.BXCRegistration;
import io.boxcar.push.registration.impl.UnexpectedTransitionException;

public class UnregisteringP1PushState extends BaseRegistrationState 
{
	/**
	 * Context captured at construction and used for the gateway unregistration requested once P1
	 * answers.
	 */
	public Context context;
	
    public UnregisteringP1PushState(PushRegistrationMachine link, String gcmId, Context context)
	{
        // Built from the machine, so the registration is null here and the RegisteredGcmState
        // created on success carries null.
        super(link);
        
		this.gcmId = gcmId;
		this.context = context;
	}

    @Override
    public RegistrationEvents register(Context context, BXCConfig config, BXCRegistration registration)
    {
        // Registration requests are dropped while unregistering; the state is returned unchanged.
        return this;
    }

    @Override
    public RegistrationEvents unregister(Context context)
    {
        try
        {
            // A repeated unregister queues another P1 request and keeps waiting.
            manager.taskQueue.enqueue(new UnregisterRequestTask(manager, context));
            return this;
        }
        catch (TaskQueueException ex)
        {
            Log.e("BXCF", "Error scheduling unregistration task", ex);

            manager.queueDeliveryError(ex);
            return new UnregisteredGcmState(this);
        }
    }

    @Override
    public RegistrationEvents onGcmRegistered(Context context, String gcmId)
    {
        super.onGcmRegistered(context, gcmId);
        // A gateway registration during unregistration is refused after the base has saved the id.
        throw new UnexpectedTransitionException();
    }

    @Override
    public RegistrationEvents onGcmUnregistered(Context context, String gcmId)
    {
        super.onGcmUnregistered(context, gcmId);
        // The gateway finished first, so the unregistration is reported complete and the gateway
        // id is cleared.
        manager.queueUnregisterFinished();
        return new UnregisteredGcmState(this);
    }

    @Override
    public RegistrationEvents onGcmErrorMessage(Context context, String error)
    {
        super.onGcmErrorMessage(context, error);
        return new UnregisteredGcmState(this);
    }

    @Override
    public RegistrationEvents onP1PushRegistered(BXCRegistration registration, String[] addedTags, String[] deletedTags)
    {
        super.onP1PushRegistered(registration, addedTags, deletedTags);
        throw new UnexpectedTransitionException();
    }

    @Override
    public RegistrationEvents onP1PushRegistrationFailed(BXCRegistration registration, Throwable ex)
    {
        super.onP1PushRegistrationFailed(registration, ex);

        // A late P1 registration failure is reported as a delivery error and ends in the
        // unregistered state.
        manager.queueDeliveryError(ex);
        return new UnregisteredGcmState(this);
    }

    @Override
    public RegistrationEvents onP1PushUnregistered()
    {
        try
        {
            super.onP1PushUnregistered();

            manager.queueUnregisterFinished();
            // queueGatewayUnregistration may throw after the ping was already requested, and the catch then
            // drops to unregistered.
            manager.queueGatewayUnregistration(context);

            return new RegisteredGcmState(manager, gcmId, registration);
        }
        catch (TaskQueueException ex)
        {
            Log.e("BXCF", "Error scheduling registration task", ex);

            manager.queueDeliveryError(ex);
            return new UnregisteredGcmState(this);
        }
    }

    @Override
	public RegistrationEvents onP1PushUnregistrationFailed(Throwable ex)
	{
		// Both paths end in UnregisteredGcmState with the original error queued; a failure to
		// queue the gateway step is also logged.
		try
		{
			super.onP1PushUnregistrationFailed(ex);
			manager.queueRegistrationError(ex);
			manager.queueGatewayUnregistration(context);
			return new UnregisteredGcmState(this);
		}
		catch (TaskQueueException tqe)
		{
			Log.e("BXCF", "Error scheduling registration task", tqe);
			
			manager.queueRegistrationError(ex);
			return new UnregisteredGcmState(this);
		}
	}

    @Override
    public Boxcar.PushState getPushState()
    {
        return Boxcar.PushState.unregistering;
    }

	@Override
	public String getStateName()
	{
		return "unregisteringP1PushState";
	}
	
	@Override
	public boolean isStable()
	{
		return false;
	}
}
