/*
 * Checks pushes received while no screen is in front. Each push is posted to the tray, stored
 * through Boxcar and, when tapped, opens either a project or a message thread. Opening a push is
 * reported to the stub push server as "<id> active". deliver feeds an intent to the Firebase
 * listener service. open replays a notification's content intent against the backgrounded project
 * screen. The tray is cleared between pushes, so get(0) always reads the newest notification.
 */
package com.calvetec.fieldnotesv3.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.application.FieldNotesApplication;
import com.calvetec.fieldnotesv3.application.TestFieldNotesApplication;
import com.calvetec.fieldnotesv3.ui.messaging.MessagingActivity;
import com.calvetec.fieldnotesv3.ui.projectdetail.ProjectDetailActivity;
import com.calvetec.fieldnotesv3.util.ProjectHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.boxcar.push.Boxcar;
import io.boxcar.push.FCMListenerService;
import io.boxcar.push.model.BXCNotification;
import stubs.PushServerStub;
import stubs.WebAppStub;

@RunWith(RobolectricTestRunner.class)
public class PushReceiveTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setAction adds the Firebase messaging action that the service expects. Each call builds a
     * fresh service and handles exactly one push.
     */
    private void deliver(Intent message) {
        Robolectric.buildService(FCMListenerService.class, message.setAction("com.google.firebase.MESSAGING_EVENT"))
                .create().startCommand(0, 1);
    }

    /**
     * Opens a tapped notification as the platform does: a single-top intent for the screen on top
     * goes to that screen's onNewIntent, any other starts a new screen.
     */
    private Activity open(Notification tapped, ActivityController<? extends Activity> top) throws ClassNotFoundException {
        // The saved intent is the one wrapped by the notification's pending intent, that is, what
        // a tap would launch.
        Intent intent = shadowOf(tapped.contentIntent).getSavedIntent();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                && intent.getComponent().getClassName().equals(top.get().getClass().getName())) {
            // newIntent delivers the intent to the existing screen's onNewIntent instead of
            // building a second instance.
            return top.newIntent(intent).get();
        }
        // The target class is loaded from the intent's component name, so any screen a push opens
        // can be built.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    @Test
    public void showsStoredPushesThatOpenTheirThreadOrProjectAndAreTracked() throws Exception {
        Jobs.logIn(app);
        PushServerStub push = TestFieldNotesApplication.servers.push;
        // The wait is for the device to register with the stub push server under the user's alias,
        // so that later tracking lands on that device.
        Jobs.waitFor("push registration", () -> push.devices.values().stream().anyMatch(d -> "agent-alias".equals(d.alias)));
        ProjectHelper.setCurrentProjectId(app, 1);
        ProjectHelper.setLastRefreshTime(app, System.currentTimeMillis());
        // The project screen is set up and then paused and stopped, so no screen is in front and
        // pushes go to the tray instead of a dialog.
        ActivityController<ProjectDetailActivity> projects = Robolectric.buildActivity(ProjectDetailActivity.class).setup().pause().stop();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // This push links to project 2. Opening it switches the current project from 1 to 2 and is
        // tracked as "902 active".
        deliver(new Intent().putExtra("i", "902").putExtra("aps-alert", "New tasks").putExtra("u", "fnc://projects/2"));
        open(shadowOf(manager).getAllNotifications().get(0), projects);
        Jobs.waitFor("the opened project push tracked", () -> push.devices.values().stream()
                .anyMatch(d -> d.received.contains("902 active")));
        assertEquals(2, ProjectHelper.getCurrentProjectId(app));
        // Tapped, it left the tray (auto-cancel).
        manager.cancelAll();
        // A push linking to project 7 is opened in the same way, but the current project stays 2.
        deliver(new Intent().putExtra("i", "903").putExtra("aps-alert", "New project").putExtra("u", "fnc://projects/7"));
        open(shadowOf(manager).getAllNotifications().get(0), projects);
        assertEquals(2, ProjectHelper.getCurrentProjectId(app));
        manager.cancelAll();

        WebAppStub.Message message = new WebAppStub.Message();
        message.id = 2;
        message.taskId = 11;
        message.timestamp = System.currentTimeMillis() / 1000;
        message.body = "Please check the quay again";
        TestFieldNotesApplication.servers.webApp.state.messages.add(message);
        // The image URL points at the stub web app, so the stored event's image can be compared
        // exactly.
        String image = TestFieldNotesApplication.servers.webApp.url() + "media/none.png";
        // "@title" and "@img" set the stored event's title and image URL, which are read back
        // through Boxcar below.
        deliver(new Intent().putExtra("i", "900").putExtra("aps-alert", "Please check the quay again")
                .putExtra("u", "fnc://projects/1/assignments/11/messages/2").putExtra("@title", "Harbour").putExtra("@img", image));
        // This push has no "i" id. The counts of one notification and one stored event show that
        // it was neither shown nor stored.
        deliver(new Intent().putExtra("aps-alert", "no id"));

        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // Message pushes use the messages notification channel.
        assertEquals(FieldNotesApplication.NOTIFICATION_CHANNEL_MESSAGES, shown.getChannelId());
        BXCNotification stored = Boxcar.getLastEvents(app, 5).get(0);
        assertEquals(1, Boxcar.getLastEvents(app, 5).size());
        assertEquals("Harbour", stored.getTitle());
        assertEquals(image, stored.getImageURL());

        // Tapping the message push yields the thread screen, whose intent carries the assignment
        // id 11 taken from the push link.
        MessagingActivity thread = (MessagingActivity) open(shown, projects);
        assertEquals(11, thread.getIntent().getIntExtra("AssignedTaskId", 0));
        Jobs.waitFor("the opened push tracked", () -> push.devices.values().stream()
                .anyMatch(d -> d.received.contains("900 active")));
        ListView list = thread.findViewById(R.id.activity_messaging_list);
        // Two rows, excluding the footer, means the thread contains the pushed message id 2
        // alongside the other message it holds.
        Jobs.waitFor("the pushed message in the thread", () -> list.getAdapter().getCount() - list.getFooterViewsCount() == 2);
    }
}
