/*
 * Base class for the registration state machine's states, holding the default reaction to every
 * event in RegistrationEvents and the shared timeout timer. Each state carries the owning
 * PushRegistrationMachine, the current BXCRegistration and a gateway id, and subclasses override
 * the events they react to and return the next state. Constructing any state cancels the pending
 * timeout, and only a state whose isStable() is false starts a new 60-second one, so entering a
 * stable state clears the timer. When a timeout fires, TimeoutTask hands the state it was
 * scheduled for back to the machine.
 */
package app.push.registration;

import android.content.Context;
import android.util.Log;

import app.push.state.RecoverableState;

import io.boxcar.push.BXCConfig;
import io.boxcar.push.model.BXCRegistration;
import io.boxcar.push.registration.BXCTimeoutException;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

public abstract class BaseRegistrationState implements RegistrationEvents
{
	/**
	 * One static timer shared by every state and every machine, so at most one timeout is pending
	 * at a time; it is always replaced rather than added to.
	 */
	public static Timer timeoutTimer;
	
	public PushRegistrationMachine manager;
    public BXCRegistration registration;
	public String gcmId;

    /**
     * Starts from the machine alone, so the gateway id and the registration both begin null.
     */
    public BaseRegistrationState(PushRegistrationMachine manager)
    {
        this.manager = manager;
        this.gcmId = null;

        if (timeoutTimer != null)
        {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        // isStable() runs on the subclass here, before the subclass constructor body, so it must
        // not depend on subclass fields; the overrides shown return constants.
        if (!isStable())
            scheduleTimeout(this, manager, 60, TimeUnit.SECONDS);

	}

    /**
     * Copies the machine, gateway id and registration from the previous state so they carry across
     * a transition, then resets the timeout the same way.
     */
    public BaseRegistrationState(BaseRegistrationState link)
    {
        this.manager = link.manager;
        this.gcmId = link.gcmId;
        this.registration = link.registration;

        if (timeoutTimer != null)
        {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (!isStable())
            scheduleTimeout(this, manager, 60, TimeUnit.SECONDS);
    }

	@Override
	public RegistrationEvents onGcmRegistered(Context context, String gcmId) 
	{
		String msg = getStateName() + ": onGCMRegistered : " + gcmId;
		
		// Default reaction to a new gateway id: persist it through the machine and keep the
		// current state.
		manager.saveRegistrationId(gcmId);
		return this;		
	}
	
	@Override
	public RegistrationEvents onGcmUnregistered(Context context, String gcmId)
	{
		String msg = getStateName() + ": onGCMUnregistered : " + gcmId;
		
		// Saves null in place of a gateway id.
		manager.saveRegistrationId(null);
		return this;
	}	
	
	@Override
	public RegistrationEvents onGcmErrorMessage(Context context, String error) 
	{
		String msg = getStateName() + ": onGCMError : " + error;

		return this;
	}
	
	@Override
	public RegistrationEvents onGcmError(Context context, Throwable exception) 
	{
		String msg = getStateName();		
		
		Log.e("BXCF", msg + ": onGCMError", exception);

		return this;
	}
	
	@Override
	public RegistrationEvents onGcmRecoverableError(Context context, String error, int retryInMs) 
	{
		String msg = getStateName() + ": onGCMRecoverableError";

		return this;
	}
		
	@Override
	public RegistrationEvents onP1PushRegistered(BXCRegistration registration, String[] addedTags, String[] deletedTags) 
	{
		String msg = getStateName() + ": onP1PushRegistered";

        return this;
	}
	
	@Override
	public RegistrationEvents onP1PushRegistrationFailed(BXCRegistration registration, Throwable exception) 
	{
		String msg = getStateName(); 
		Log.e("BXCF", msg + ": onP1PushRegistrationFailed", exception);		
		
		return this; 
	}
	
	@Override
	public RegistrationEvents onP1PushUnregistered() 
	{
		String msg = getStateName() + ": onP1PushUnregistered";

        return this;
	}
	
	@Override
	public RegistrationEvents onP1PushUnregistrationFailed(Throwable exception)
	{
		String msg = getStateName(); 
		Log.e("BXCF", msg + ": onP1PushUnregistrationFailed", exception);		
		
		return this;  
	}
	
	@Override
	public RegistrationEvents onP1PingSuccess(boolean needsRereg) 
	{
		String msg = getStateName() + ": onP1PingSuccess";
		
		return this;
	}
	
	@Override
	public RegistrationEvents onP1PingFailed(boolean needsRereg, final Throwable error) 
	{
		String msg = getStateName() + ": onP1PingFailed";
	
		return this;  
	}
	
	/**
	 * Abandons this state. It wraps a BXCTimeoutException naming the state and queues it as a
	 * delivery error when type is 1, or as a registration error for any other type. It then falls
	 * back to a fresh UnregisteredGcmState, which holds no gateway id and no registration.
	 */
	public RegistrationEvents rollback(Context context, int type) 
	{
		String msg = getStateName() + ": tryRollback";
		
        String messageText = "Timeout reached waiting on " + getStateName() + " state";
		BXCTimeoutException error = new BXCTimeoutException(messageText);
        if (type == 1)
            manager.queueDeliveryError(error);
        else
            manager.queueRegistrationError(error);

        return new UnregisteredGcmState(manager);
	}

	@Override
	public RegistrationEvents tryCheckRegistration(Context context, BXCConfig config, BXCRegistration reg) 
	{
		String msg = getStateName() + ": tryCheckRegistration";

		return this;
	}
	
    /**
     * Cancels the whole Timer rather than just its task, because a cancelled Timer cannot schedule
     * again, then runs one TimeoutTask after unit.toMillis(count); for example, 60 SECONDS gives
     * 60000 ms. The task holds the state passed in, so a late timeout still names the state it was
     * set for.
     */
    public static void scheduleTimeout(final RegistrationEvents state, final RecoverableState manager, int count, TimeUnit unit)
    {
        if (timeoutTimer == null)
            timeoutTimer = new Timer();
        else
        {
            timeoutTimer.cancel();
            timeoutTimer = new Timer();
        }
        
        String msg = "Scheduled timeout: " + count + " " + unit.name();
        TimeoutTask task = new TimeoutTask(manager, state);
        timeoutTimer.schedule(task, unit.toMillis(count));
    }
}
