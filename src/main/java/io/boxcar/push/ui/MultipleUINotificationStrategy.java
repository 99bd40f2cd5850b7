/*
 * Builds and posts a system notification whose tap opens one of two activities: the web-view
 * activity, with a "url" extra, when a link is extracted from the notification, and the ordinary
 * activity otherwise. handleNotification just calls generateNotification. That method builds the
 * intent, wraps it in a PendingIntent keyed by the notification's id, passes it to the inherited
 * builder setup and posts the result under that same id. The constructors set the inherited icon,
 * large icon, title and badge fields before any notification is built.
 */
package io.boxcar.push.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import io.boxcar.push.BoxcarAppDelegate;
import io.boxcar.push.model.BXCNotification;

/**
 * Multiple activity/webview notification strategy
 *
 */
public class MultipleUINotificationStrategy extends BaseUINotificationStrategy {
    //add webview class in this strategy
    public Class<? extends Activity> webViewActivityClass;
    public Class<? extends Activity> activityClass;
    /**
     * Constructor for multiple activity and webview notification
     * @param smallIcon
     * @param title
     * @param activityClass Class of activity for normal notification
     * @param webViewIntentClass Class for webview notification.
     */
    public MultipleUINotificationStrategy(int smallIcon, String title, Class<? extends Activity> activityClass,Class<? extends Activity> webViewIntentClass) {
        // The short form passes no large icon and sets canBeStackedInDrawer to true.
        this(smallIcon, null, title, true, activityClass,webViewIntentClass);
    }

    public MultipleUINotificationStrategy(int smallIcon, Bitmap largeIcon, String title, boolean canBeStackedInDrawer, Class<? extends Activity> activityClass, Class<? extends Activity> webViewIntentClass) {
        super();
        this.icon = smallIcon;
        this.largeIcon = largeIcon;
        this.title = title;
        // The stacking choice is stored in the inherited showBadge field.
        this.showBadge = canBeStackedInDrawer;
        this.activityClass = activityClass;
        this.webViewActivityClass = webViewIntentClass;
    }

    @Override
    public void generateNotification(Context context, BXCNotification notification, BoxcarAppDelegate delegate) {
        //extract link from payload
        String url = this.extractURL(context, notification);

        Intent notificationIntent;
        // A null URL sends the tap to activityClass, with no "url" extra.
        if (url != null) {
            notificationIntent = new Intent(context, webViewActivityClass);
            notificationIntent.putExtra("url", url);
        }else{
            notificationIntent = new Intent(context, activityClass);
        }

        // If the target activity already runs at the top, it gets the intent instead of a new
        // instance starting, and any activities above an existing instance are closed.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("notification", notification);
        // For PendingIntents to be distinct, the data needs to be unique ...
        notificationIntent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
        // The action is time-based like the data, so two intents built in the same millisecond get
        // equal data and action.
        notificationIntent.setAction("actionstring" + System.currentTimeMillis());


        // Make notification id
        int alertId = getNotificationIdFor(notification);
        // With flags 0, an existing PendingIntent that matches this request code and intent is
        // returned as it is, and its extras are not updated.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, alertId, notificationIntent, 0);

        NotificationCompat.Builder mBuilder = prepareNotificationBuilder(context, notification, System.currentTimeMillis(), pendingNotificationIntent, delegate);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under an id already shown replaces that notification.
        notificationManager.notify(alertId, mBuilder.build());
    }

    @Override
    public void handleNotification(Context context, BXCNotification notification, BoxcarAppDelegate appDelegate) {
        generateNotification(context, notification, appDelegate);
    }
}
