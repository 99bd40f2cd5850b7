/*
 * Posts a notification whose tap opens one notification (web view or single activity) or, when
 * several recent events are collected, an inbox activity. Events come from Boxcar.getLastEvents,
 * limited by eventCount, and each becomes one InboxStyle line. It replaces the base
 * prepareNotificationBuilder with a slimmer version: no channel, no image fetch, no delete intent,
 * a forced auto-cancel, and the configured title rather than the notification's. With id 0, every
 * post replaces the last.
 */
package io.boxcar.push.ui;

import app.text.TextBuilder;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import io.boxcar.push.Boxcar;
import io.boxcar.push.BoxcarAppDelegate;
import io.boxcar.push.model.BXCNotification;

import java.util.ArrayList;

/**
 * Extended User Interface notification strategy.<br/>
 * UI notification strategy have the following behavior:
 * <ul>
 * <li>If a single notification has an associated URL, it will be rendered in a
 * WebViewActivity specified on strategy construction</li>
 * <li>If a single notification has no associated URL, it will be rendered in a
 * single notification activity also specified on strategy construction.</li>
 * <li>Several notifications are shown in an inbox activity also specified on
 * strategy construction.</li>
 * </ul>
 * <br/>
 * 
 */
public class ExtendedUINotificationStrategy extends BaseUINotificationStrategy {

    public Class<? extends Activity> singleActivity;
    public Class<? extends Activity> webViewActivity;
    public Class<? extends Activity> inboxActivity;

    /**
     * Summary line under the inbox lines, used only when more than one event is shown; null leaves
     * it out.
     */
    public String summaryText = null;

    /**
     * Above 1 asks Boxcar.getLastEvents for that many stored events; 1 uses only the incoming
     * notification; 0 or less collects none.
     */
    public int eventCount = 3;

    /**
     * Extended User Interface Notification Strategy constructor.
     */
    public ExtendedUINotificationStrategy(int iconResId, String appTitle, Class<? extends Activity> singleActivity, Class<? extends Activity> webViewActivity, Class<? extends Activity> inboxActivity) {
        // No large icon and badge shown by default.
        this(iconResId, null, appTitle, true, singleActivity, webViewActivity, inboxActivity);
    }

    public ExtendedUINotificationStrategy(int iconResId, Bitmap bitmap, String appTitle, boolean showBadge, Class<? extends Activity> singleActivity, Class<? extends Activity> webViewActivity,
            Class<? extends Activity> inboxActivity) {
        super();
        this.icon = iconResId;
        this.largeIcon = bitmap;
        this.title = appTitle;
        this.showBadge = showBadge;

        this.singleActivity = singleActivity;
        this.webViewActivity = webViewActivity;
        this.inboxActivity = inboxActivity;
    }

    /**
     * Do not override unless absolutely needed
     */
    @Override
    public void generateNotification(Context context, BXCNotification notification, BoxcarAppDelegate appDelegate) {

        // 1.
        // First handle the url if any.
        String url = extractURL(context, notification);

        // 2.
        // Now handle content
        ArrayList<BXCNotification> notifications = new ArrayList<BXCNotification>();
        if (eventCount > 1) {
            // The incoming notification is not added here; it appears only if getLastEvents
            // returns it.
            for (BXCNotification event : Boxcar.getLastEvents(context, eventCount)) {
                notifications.add(event);
            }
        } else if (eventCount == 1) {
            notifications.add(notification);
        }

        final Intent intent;
        // Exactly one collected event opens the single or web view activity; e.g. eventCount 3
        // with one stored event takes this path, while zero events goes to the inbox activity.
        if (notifications.size() == 1) {
            if (url != null) {
                String message = "ExtendedUINotification: Rendering webview link for URL: " + url;
                intent = new Intent(context, webViewActivity);

                intent.putExtra("url", url);
            } else {
                intent = new Intent(context, singleActivity);
            }
            // Carries the incoming notification, even when the one listed event came from storage.
            intent.putExtra("notification", notification);

        } else {

            intent = new Intent(context, inboxActivity);
            // The whole collected list, possibly empty, goes to the inbox activity under
            // "notifications".
            intent.putExtra("notifications", notifications);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Unique data and action keep each pending intent distinct
        intent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
        intent.setAction("actionstring" + System.currentTimeMillis());

        int notificationId = getNotificationIdFor(notification);

        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, notificationId, intent, 0);

        // Dispatches to this class's own prepareNotificationBuilder below, not the base version.
        NotificationCompat.Builder builder = prepareNotificationBuilder(context, notification, System.currentTimeMillis(), pendingNotificationIntent, appDelegate);

        // One inbox line per collected notification
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for (BXCNotification notif : notifications) {
            inboxStyle.addLine(notif.getBody());
        }

        if (notifications.size() > 0) {
            TextBuilder.startBuilder("Unread notifications: ").append(notifications.size()).toString();
        } else {
            Log.w(TAG, "Extended UI notification: no unread notifications from storage");
        }

        // Inbox style only when there is more than one message
        if (notifications.size() > 1) {
            TextBuilder.startBuilder("Builder (inbox) content text: ").append(notification.getBody()).toString();

            // Read through the getter, so a subclass overriding getSummaryText changes the
            // summary.
            String summaryText = getSummaryText();
            if (summaryText != null) {
                inboxStyle.setSummaryText(summaryText);
            }

            // With one event the default style stays, showing only the body set in the builder.
            builder.setStyle(inboxStyle);
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 replaces the notification posted before it under the same id.
        nm.notify(notificationId, builder.build());
    }

    public String getSummaryText() {
        return summaryText;
    }


    @Override
    public NotificationCompat.Builder prepareNotificationBuilder(Context context, BXCNotification notification, long timestamp, PendingIntent pendingInentent, BoxcarAppDelegate appDelegate) {
        // Built without a channel id and without createDefaultChannel, unlike the base version.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

    	// Always the configured app title; the notification's own title is ignored here.
    	builder.setContentTitle(title);
        builder.setSmallIcon(icon);
        builder.setContentText(notification.getBody());

        int badge = notification.getBadge();
        // A badge of 0 or less leaves the number unset.
        if (showBadge && badge > 0) {
            builder.setNumber(badge);
        }
        if (largeIcon!=null){
            builder.setLargeIcon(largeIcon);
        }

        builder.setWhen(timestamp);
        builder.setAutoCancel(true);

        if (showLights) {
            builder.setLights(ledARGB, ledOnMS, ledOffMS);
        } else {
            builder.setLights(0xFFFFFF, 0, 0);
        }

        if (vibrate) {
            builder.setVibrate(vibratePattern != null ? vibratePattern : BaseUINotificationStrategy.DEFAULT_VIBRATE_PATTERN);
        }

        // Forced true; the autoCancel field and setAutoCancel do not affect this builder.
        builder.setAutoCancel(true);

        // Same sound rules as the base: none for an empty name, default sound for an unknown one.
        Uri soundUri = getSoundUri(context, notification);
        if (soundUri != null) {
            builder.setSound(soundUri);
        }

        String category = notification.getCategory();
        if (category != null) {
            NotificationCategoryMapping mapping = appDelegate.getNotificationCategoryMapping(category, context);

            if (mapping != null) {
                for (ActionBuilder actionBuilder : mapping.getActionBuilders()) {
                    NotificationCompat.Action action = actionBuilder.build(context, notification);
                    builder.addAction(action.icon, action.title, action.actionIntent);
                }
            }
        }

        // Unlike the base builder, no delete intent is set and no image is fetched, so dismissals
        // are not reported to BoxcarUserEventService from here.
        builder.setContentIntent(pendingInentent);

        return builder;
    }

    @Override
    public int getNotificationIdFor(BXCNotification notification) {
        // Fixed id 0 for both the pending intent and the posted notification.
        return 0;
    }

}
