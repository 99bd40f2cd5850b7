package io.boxcar.push.ui;

import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import io.boxcar.push.model.BXCNotification;

/**
 * 
 * {@link BaseActionBuilder} takes the job of creating a
 * {@link NotificationCompat.Action} in the sense that knows about action icon,
 * the action PendingIntent and the title of the action.
 * 
 */
public abstract class BaseActionBuilder implements ActionBuilder {

    /**
     * Calls icon, title, then pending intent, once each per build. A new Action is made every
     * time, so nothing is shared between notifications.
     */
    @Override
    public NotificationCompat.Action build(Context context, BXCNotification notification) {
        final int icon = getActionIcon(context, notification);
        final String title = getActionTitle(context, notification);
        final PendingIntent pendingIntent = getPendingIntent(context, notification);

        return new NotificationCompat.Action(icon, title, pendingIntent);
    }

    /**
     * Each builder should know the pending intent it should return to the
     * previously built action
     */
    public abstract PendingIntent getPendingIntent(Context context, BXCNotification notification);

    /**
     * Each builder should know the action title
     */
    public abstract String getActionTitle(Context context, BXCNotification notification);

    /**
     * Each builder should know the action icon
     */
    public abstract int getActionIcon(Context context, BXCNotification notification);

}
