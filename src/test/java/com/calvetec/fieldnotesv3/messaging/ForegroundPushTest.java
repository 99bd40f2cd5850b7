/*
 * Checks that a message push arriving while a screen is in front is handled without the tray. The
 * push comes through the Firebase messaging service. The app then downloads the message into the
 * local database and shows it in a dialog. Tapping the dialog's positive button starts the
 * messaging screen for the task. The stub web app must already hold the message before the push is
 * delivered, because the push carries only a link to it.
 */
package com.calvetec.fieldnotesv3.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.application.TestFieldNotesApplication;
import com.calvetec.fieldnotesv3.db.MessageDbAdapter;
import com.calvetec.fieldnotesv3.ui.messaging.MessagingActivity;
import com.calvetec.fieldnotesv3.ui.projectdetail.ProjectDetailActivity;
import com.calvetec.fieldnotesv3.util.ProjectHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import io.boxcar.push.FCMListenerService;
import stubs.WebAppStub;

/**
 * A message push that arrives while a screen is open downloads the message and offers it in a
 * dialog instead of the tray; Read opens its thread.
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundPushTest {
    @Test
    public void aMessagePushOnAnOpenScreenShowsTheNewMessageDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Jobs.logIn(app);
        ProjectHelper.setLastRefreshTime(app, System.currentTimeMillis());
        ProjectDetailActivity projects = Robolectric.buildActivity(ProjectDetailActivity.class).setup().get();
        WebAppStub.Message message = new WebAppStub.Message();
        message.id = 55;
        message.taskId = 11;
        message.timestamp = System.currentTimeMillis() / 1000;
        message.body = "Tide is out now";
        message.from = "Coordinator";
        // The message is put on the stub server first, so the download that the push triggers can
        // find id 55 under task 11.
        TestFieldNotesApplication.servers.webApp.state.messages.add(message);

        // "i" is the push id, "aps-alert" is the shown text and "u" links to project 1, assignment
        // 11, message 55, which matches the stub message above.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("i", "901")
                .putExtra("aps-alert", "Tide is out now").putExtra("u", "fnc://projects/1/assignments/11/messages/55");
        // Starting the service with the intent delivers the push the way Firebase does.
        Robolectric.buildService(FCMListenerService.class, push).create().startCommand(0, 1);

        // The dialog text equals the pushed alert text.
        Jobs.waitFor("the new message dialog", () -> "Tide is out now".equals(Jobs.dialogMessage()));
        assertTrue(new MessageDbAdapter().fetchForAssignedTask(11).length >= 2);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is posted, because a push on an open screen goes to the dialog only.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button click posted, including the activity
        // start read on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        // The intent that the project screen started is built into a real MessagingActivity so its
        // thread can be checked.
        MessagingActivity thread = Robolectric.buildActivity(MessagingActivity.class, shadowOf(projects).getNextStartedActivity()).setup().get();
        assertFalse(thread.isFinishing());
        ListView list = thread.findViewById(R.id.activity_messaging_list);
        // Footer views are subtracted so that only message rows count toward the two or more
        // expected.
        Jobs.waitFor("the thread shows its messages", () -> list.getAdapter().getCount() - list.getFooterViewsCount() >= 2);
    }
}
