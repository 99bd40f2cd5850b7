/*
 * Sets up app-wide services once when the process starts. Server configuration is loaded first,
 * then crash reporting, then push registration under the stored user's alias when one exists.
 * After that the release stage is chosen from the debuggable flag, the notification channel is
 * created and the database is opened. Last, a connectivity listener is bound that refreshes
 * uploads each time the network becomes connectable.
 */
package com.calvetec.fieldnotesv3.application;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.bugsnag.android.Bugsnag;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.RefreshHelper;
import com.calvetec.fieldnotesv3.config.Config;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.messaging.BoxCarHelper;
import com.calvetec.fieldnotesv3.services.ApiManager;
import com.novoda.merlin.Merlin;

import io.boxcar.push.BXCException;
import io.boxcar.push.Boxcar;

import java.util.ArrayList;

public class FieldNotesApplication extends Application {
    /**
     * Absolute path of the app's private files directory; it stays null until onCreate assigns it.
     */
    public static String FILES_DIRECTORY;
    public static String NOTIFICATION_CHANNEL_MESSAGES = "notification_channel_messages";

    @Override
    public void onCreate() {
        // Runs before every other step so that the static server and version fields in Config are
        // filled before anything later in onCreate can use them.
        Config.init(this);
        FILES_DIRECTORY = getApplicationContext().getFilesDir().getAbsolutePath();
        Bugsnag.init(this);

        // May be null; the branch below handles both a present and an absent user.
        final User loggedInUser = User.getInstance(this);

        BoxCarHelper.startBXCPushFramework(this);
        try {
            // With an alias, crash reports are tagged with the alias and email and push registers
            // under that alias; without one, registration uses an empty alias. A failed
            // registration is swallowed, so startup goes on.
            if(loggedInUser != null && loggedInUser.getPushAlias() != null) {
                Bugsnag.setUser(loggedInUser.getPushAlias(), loggedInUser.getEmail(), "");
                Boxcar.register(this, new ArrayList<>(), loggedInUser.getPushAlias());
            }else{
                Boxcar.register(this, new ArrayList<>(), "");
            }
        } catch (BXCException e) {
            // Push registration failures are ignored
        }

        // Tests the FLAG_DEBUGGABLE bit, so debug builds report as development and all other
        // builds as production.
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        if (debuggable){
            Bugsnag.setReleaseStage("development");
        } else {
            Bugsnag.setReleaseStage("production");
        }

        setupNotificationChannels();

        new ApiManager().openDatabase();

        listenForNetworkReConnection();
    }

    private void listenForNetworkReConnection(){
        Merlin merlin = new Merlin.Builder()
                .withConnectableCallbacks()
                .build(this);
        merlin.bind();
        // The binding is never undone, so the callback stays active for the life of the process.
        merlin.registerConnectable(() -> RefreshHelper.refreshUploads(this));
    }


    private void setupNotificationChannels() {
        // Notification channels exist only from API 26 on; older devices skip this and post
        // without a channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannels
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            ArrayList<NotificationChannel> channels = new ArrayList<>();
            NotificationChannel mChatChannel = new NotificationChannel(NOTIFICATION_CHANNEL_MESSAGES, getString(R.string.chat_title), NotificationManager.IMPORTANCE_HIGH);
            channels.add(mChatChannel);

            mNotificationManager.createNotificationChannels(channels);
        }
    }
}
