/*
 * Receives Amazon Device Messaging callbacks and hands each one, with this service as the context,
 * to the pushProvider of the registrar that Boxcar.getRegistrar returns. getRegistrar builds that
 * registrar on first use. A message is passed on as the intent's extras bundle. Registration and
 * unregistration pass the id, and an error passes its string after it has been logged.
 */
package io.boxcar.push;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.push.registration.PushRegistrationMachine;
import app.push2.BasePushProvider;

import com.amazon.device.messaging.ADMMessageHandlerBase;

/**
 * ADM message handler that only forwards each callback to the listener of the registrar's push
 * provider. Nothing is handled here.
 */
public class ADMIntentService extends ADMMessageHandlerBase {

	public ADMIntentService() {
		super("AdmIntentServiceWorker");
	}

	@Override
	public void onMessage(Intent intent) {
		// The cast holds because getRegistrar only builds a PushRegistrationMachine.
		PushRegistrationMachine registrar = (PushRegistrationMachine) Boxcar
				.getRegistrar(this);
		BasePushProvider provider = registrar.pushProvider;
		Bundle data = intent.getExtras();
		provider.onMessage(this, data);
	}

	@Override
	@SuppressWarnings("unused")
	public void onRegistered(String regId) {
		String msg = "Device registered: regId = " + regId;
		PushRegistrationMachine registrar = (PushRegistrationMachine) Boxcar
				.getRegistrar(this);
		BasePushProvider provider = registrar.pushProvider;
		provider.onRegistered(this, regId);

	}

	@Override
	public void onRegistrationError(String error) {
		Log.i("BXCF", "Received ADM error: " + error);

		PushRegistrationMachine registrar = (PushRegistrationMachine) Boxcar
				.getRegistrar(this);
		BasePushProvider provider = registrar.pushProvider;
		provider.onError(this, error);
	}

	@Override
	@SuppressWarnings("unused")
	public void onUnregistered(String regId) {
		String msg = "Device unregistered: regId = " + regId;
		PushRegistrationMachine registrar = (PushRegistrationMachine) Boxcar
				.getRegistrar(this);
		BasePushProvider provider = registrar.pushProvider;
		provider.onUnregistered(this, regId);

	}

}
