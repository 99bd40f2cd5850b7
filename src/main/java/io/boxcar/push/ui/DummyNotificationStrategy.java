/*
 * No-op strategy: handleNotification does nothing, so no notification is shown, and
 * getNotificationIdFor always returns 0.
 */
package io.boxcar.push.ui;

import android.content.Context;

import io.boxcar.push.BoxcarAppDelegate;
import io.boxcar.push.model.BXCNotification;

public class DummyNotificationStrategy implements BXCNotificationStrategy {

    @Override
    public void handleNotification(Context context, BXCNotification notification, BoxcarAppDelegate appDelegate) {
    }

    @Override
    public int getNotificationIdFor(BXCNotification notification) {
        return 0;
    }

}
