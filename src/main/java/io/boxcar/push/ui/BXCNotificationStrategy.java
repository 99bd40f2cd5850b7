/*
 * Contract for turning a received notification into UI, plus the integer id an implementation
 * associates with that notification.
 */
package io.boxcar.push.ui;

import android.content.Context;

import io.boxcar.push.BoxcarAppDelegate;
import io.boxcar.push.model.BXCNotification;

public interface BXCNotificationStrategy {

    void handleNotification(Context context, BXCNotification notification, BoxcarAppDelegate appDelegate);

    int getNotificationIdFor(BXCNotification notification);

}
