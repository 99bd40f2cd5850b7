/*
 * Turns one push into one system notification. generateNotification picks the target activity
 * depending on whether extractURL finds a URL, wraps it in a PendingIntent, and has the base
 * class's prepareNotificationBuilder fill in the builder. It then posts the result through
 * NotificationManager. Because getNotificationIdFor returns 0, each new post replaces the one
 * before it.
 */
package io.boxcar.push.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import io.boxcar.push.BoxcarAppDelegate;
import io.boxcar.push.model.BXCNotification;

public class AutomaticUINotificationStrategy extends BaseUINotificationStrategy {

    public Class<? extends Activity> notificationActivity;
    public Class<? extends Activity> webViewActivity;

    public AutomaticUINotificationStrategy(int iconResId, String appTitle, Class<? extends Activity> notificationActivity, Class<? extends Activity> webViewActivity) {
        super();
        this.icon = iconResId;
        this.title = appTitle;
        this.notificationActivity = notificationActivity;
        this.webViewActivity = webViewActivity;
    }

    @Override
    public void generateNotification(Context context, BXCNotification notification, BoxcarAppDelegate appDelegate) {
        // 1.
        // First handle the url if any.
        String url = extractURL(context, notification);
        final Intent intent;
        // A non-null URL routes the tap to webViewActivity with the URL in the "url" extra;
        // otherwise notificationActivity opens with no URL.
        if (url != null) {
            String message = "AutomaticUINotification: Rendering webview link for URL: " + url;
            intent = new Intent(context, webViewActivity);

            intent.putExtra("url", url);
        } else {
            intent = new Intent(context, notificationActivity);
        }

        // If the target activity is already on top it is reused and receives the intent through
        // onNewIntent, instead of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("notification", notification);

        // Unique data and action keep each pending intent distinct
        intent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
        intent.setAction("actionstring" + System.currentTimeMillis());

        int notificationId = getNotificationIdFor(notification);

        // Request code is the id (0 here) and flags are 0; the time-based data and action set
        // above are what stop Android from matching an older PendingIntent.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, notificationId, intent, 0);

        NotificationCompat.Builder builder = prepareNotificationBuilder(context, notification, System.currentTimeMillis(), pendingNotificationIntent, appDelegate);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 means this post replaces whatever this strategy showed earlier under the same id.
        nm.notify(notificationId, builder.build());
    }

    @Override
    public int getNotificationIdFor(BXCNotification notification) {
        // Fixed id, so only the latest notification from this strategy stays in the shade.
        return 0;
    }

}
