/*
 * Contract that every registration state implements. Each command and event returns the state to
 * use next, which may be the same object or a new state built from it.
 */
package app.push.registration;

import android.content.Context;

import io.boxcar.push.BXCConfig;
import io.boxcar.push.Boxcar;
import io.boxcar.push.model.BXCRegistration;

public interface RegistrationEvents 
{
	/**
	 * false marks a transient state; BaseRegistrationState starts a timeout for such states on
	 * construction.
	 */
	boolean isStable();
	String getStateName();
	Boxcar.PushState getPushState();
    RegistrationEvents register(Context context, BXCConfig config, BXCRegistration registration);
    RegistrationEvents unregister(Context context);
	RegistrationEvents tryCheckRegistration(Context context, BXCConfig config, BXCRegistration registration);
	
	//Events
	RegistrationEvents onGcmRegistered(Context context, String gcmId);
	RegistrationEvents onGcmUnregistered(Context context, String gcmId);
	RegistrationEvents onGcmErrorMessage(Context context, String error);
	RegistrationEvents onGcmError(Context context, Throwable ex);
	RegistrationEvents onGcmRecoverableError(Context context, String error, int retryInMs);
	RegistrationEvents onP1PushRegistered(BXCRegistration registration, String[] addedTags, String[] deletedTags);
	RegistrationEvents onP1PushRegistrationFailed(BXCRegistration reg, Throwable ex);
	RegistrationEvents onP1PushUnregistered();
	RegistrationEvents onP1PushUnregistrationFailed(Throwable ex);
	RegistrationEvents onP1PingSuccess(boolean needsRereg);
	RegistrationEvents onP1PingFailed(boolean needsRereg, final Throwable error);
}
