/*
 * Passes Firebase Cloud Messaging callbacks to the push provider held by the registrar.
 * onMessageReceived copies the message's data map into a Bundle and hands it to onMessage.
 * onNewToken registers again with the configured sender id and logs a PushException rather than
 * passing it on.
 */
package io.boxcar.push;

import android.os.Bundle;
import android.util.Log;

import app.push2.BasePushProvider;
import app.push.registration.PushRegistrationMachine;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.boxcar.push.gateway.PushException;

import java.util.Map;

/**
 * Receives messages and new tokens from FCM and hands them to the push provider.
 *
 */
public class FCMListenerService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage message) {

		BasePushProvider pushProvider = ((PushRegistrationMachine)Boxcar.getRegistrar(this)).pushProvider;

		// Convert the message data to a bundle for the listener.

		Bundle bundle = new Bundle();

		// Only the data payload is copied, and each value is put as a string under its original
		// key, so an empty data map gives an empty bundle.
		for (Map.Entry<String, String> entry : message.getData().entrySet()) {
			bundle.putString(entry.getKey(), entry.getValue());
		}

		pushProvider.onMessage(this, bundle);
	}

	@Override
	public void onNewToken(String token) {

		BasePushProvider pushProvider = ((PushRegistrationMachine)Boxcar.getRegistrar(this)).pushProvider;
		BXCConfig config = ((PushRegistrationMachine)Boxcar.getRegistrar(this)).config;

		try {
			pushProvider.register(this, config.getSenderId());
		} catch (PushException e) {
			Log.e("BXCF", "Cannot renew token", e);
		}

	}

}
