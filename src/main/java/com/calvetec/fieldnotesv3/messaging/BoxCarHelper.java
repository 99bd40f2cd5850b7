/*
 * Starts the Boxcar push library with a delegate that supplies its configuration and filters
 * incoming pushes. The configuration comes from a server URI (a preference, else a string
 * resource) plus client key, secret and sender id resources, and carries a strategy that posts
 * notifications on the messages channel. For pushes whose "u" URL points at a project's
 * assignments, the delegate starts a message download and posts events on the EventBus; it stops
 * the library's chain only while a BaseActivity is in the foreground.
 */
package com.calvetec.fieldnotesv3.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.application.FieldNotesApplication;
import com.calvetec.fieldnotesv3.event.ForegroundMessageEvent;
import com.calvetec.fieldnotesv3.network.NetworkingModule;
import com.calvetec.fieldnotesv3.services.MessagingManager;
import com.calvetec.fieldnotesv3.ui.base.BaseActivity;
import com.calvetec.fieldnotesv3.util.EventBus;

import java.util.Collections;

import io.boxcar.push.BXCConfig;
import io.boxcar.push.Boxcar;
import io.boxcar.push.BoxcarAppDelegate;
import io.boxcar.push.model.BXCNotification;
import io.boxcar.push.ui.BaseUINotificationStrategy;

/**
 * Starts the push library with the app's push server settings and shows message pushes on the
 * messages channel.
 */
public class BoxCarHelper {
    /**
     * Shared-preference key that can override the push server URI; without it the push_server
     * string resource is used.
     */
    public static final String KEY_PUSH_SERVER = "push_server";

    public static void startBXCPushFramework(Context context) {
        Boxcar.init(context.getApplicationContext(), new FieldNotesAppDelegate());
    }

    private static class FieldNotesAppDelegate extends BoxcarAppDelegate {
        private BXCConfig mConfig;

        @Override
        public synchronized BXCConfig getConfig(Context context) {
            // Built lazily and cached under the delegate's lock, so the preference is read only
            // once; a later change needs a new delegate, as startBXCPushFramework creates.
            if (mConfig == null) {
                Uri server = Uri.parse(PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(KEY_PUSH_SERVER, context.getString(R.string.push_server)));
                // Scheme, host and port come from the parsed URI; Uri.getPort gives -1 when the
                // URI names no port.
                mConfig = new BXCConfig(server.getScheme(), server.getHost(), server.getPort(),
                        context.getString(R.string.push_client_key), context.getString(R.string.push_client_secret),
                        new MessageNotificationStrategy(context), context.getString(R.string.push_sender_id));
            }
            return mConfig;
        }

        /**
         * A message push's messages are downloaded and open screens update. While a screen is
         * open it is not shown in the tray: the new-message dialog offers to open its thread.
         */
        @Override
        public NotificationChainFlag onNotificationReceived(Context context, Bundle notification) {
            String url = notification.getString("u");
            if (url == null || !url.startsWith("fnc://projects/") || !url.contains("assignments")) {
                return NotificationChainFlag.CONTINUE;
            }
            MessageInfo info = MessagingHelper.getMessageInfo(url);
            // The download is started and the event posted whether or not a screen is open.
            new MessagingManager(context, new NetworkingModule()).downloadAndCreate();
            EventBus.post(new NewMessageAvailableEvent(Collections.singletonList(
                    new NewMessageAvailableEvent.MessageUpdateInfo(info.messageId, info.assignedTaskId))));
            // With no screen in the foreground the chain continues, leaving the push to the
            // library's further handling.
            if (!BaseActivity.isInForeground()) {
                return NotificationChainFlag.CONTINUE;
            }
            EventBus.post(new ForegroundMessageEvent(MessagingHelper.getIntentFromMessage(context, url, null)
                    .setData(Uri.parse(url)), notification.getString("aps-alert")));
            return NotificationChainFlag.STOP;
        }
    }

    private static class MessageNotificationStrategy extends BaseUINotificationStrategy {
        MessageNotificationStrategy(Context context) {
            icon = R.drawable.ic_launcher;
            title = context.getString(R.string.app_name);
        }

        @Override
        public void generateNotification(Context context, BXCNotification notification, BoxcarAppDelegate appDelegate) {
            Intent intent = MessagingHelper.getIntentFromMessage(context, extractURL(context, notification), notification);
            // Falls back to launching the app when the message yields no intent.
            if (intent == null) {
                intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            }
            int notificationId = getNotificationIdFor(notification);
            // The notification id doubles as the request code, so FLAG_UPDATE_CURRENT refreshes
            // only the PendingIntent of that same notification, not those of others.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = prepareNotificationBuilder(context, notification, System.currentTimeMillis(), pendingIntent, appDelegate);
            // Sets the messages channel, which a notification needs to appear on Android 8 and
            // later.
            builder.setChannelId(FieldNotesApplication.NOTIFICATION_CHANNEL_MESSAGES);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
        }
    }
}
