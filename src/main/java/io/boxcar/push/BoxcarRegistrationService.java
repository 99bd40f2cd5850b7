/*
 * Retries registration actions on the IntentService worker thread, using the push provider and
 * config held by the registrar from Boxcar.getRegistrar. A RETRY_REGISTER action refreshes with
 * the configured sender id, and RETRY_UNREGISTER clears the registration. A PushException is
 * logged, not rethrown.
 */
package io.boxcar.push;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import app.push2.BasePushProvider;
import app.push.registration.PushRegistrationMachine;

import io.boxcar.push.gateway.PushException;

/**
 * Completes register and unregister actions that were scheduled to be retried.
 *
 */

public class BoxcarRegistrationService extends IntentService {

	public BoxcarRegistrationService() {
		super("BoxcarRegistrationService");
	}

	@Override
	public void onHandleIntent(Intent intent) {

		BasePushProvider pushProvider = ((PushRegistrationMachine)Boxcar.getRegistrar(this)).pushProvider;
		BXCConfig config = ((PushRegistrationMachine)Boxcar.getRegistrar(this)).config;

		String action = intent.getAction();
		// Both branches call equals on the action, so the intent must carry one; any other action
		// does nothing.
		try {
			if (action.equals("io.boxcar.push.gcm.RETRY_REGISTER")) {
				pushProvider.refresh(this, config.getSenderId());
			} else if (action.equals("io.boxcar.push.gcm.RETRY_UNREGISTER")) {
				pushProvider.clearRegistration(this);
			}
		} catch (PushException e) {
			Log.e("BXCF", "Error retrying registration action", e);
		}
	}

}
