/*
 * Handles notification dismissal intents on a worker thread: for the dismissed action it reads the
 * BXCNotification extra and builds a message with its id.
 */
package io.boxcar.push;

import app.text.TextBuilder;

import android.app.IntentService;
import android.content.Intent;

import io.boxcar.push.model.BXCNotification;

/**
 * Processes user events on notifications, such as a dismissal.
 *
 */
public class BoxcarUserEventService extends IntentService {

	public BoxcarUserEventService() {
		super("BoxcarUserEventService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (action != null && "io.boxcar.push.action.notification.DISMISSED".equals(action)) {
			// A dismissal intent must carry this "notification" extra, because getId is called on
			// it with no null check.
			BXCNotification notification = intent.getParcelableExtra("notification");
			TextBuilder.startBuilder("Notification dismissed: ")
					.append(notification.getId()).toString();
		}
	}
}
