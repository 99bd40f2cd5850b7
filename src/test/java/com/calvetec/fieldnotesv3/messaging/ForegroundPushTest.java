package com.calvetec.fieldnotesv3.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.application.TestFieldNotesApplication;
import com.calvetec.fieldnotesv3.db.MessageDbAdapter;
import com.calvetec.fieldnotesv3.ui.projectdetail.ProjectDetailActivity;
import com.calvetec.fieldnotesv3.util.ProjectHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.boxcar.push.FCMListenerService;
import stubs.WebAppStub;

/**
 * A message push that arrives while a screen is open downloads the message and offers it in a
 * dialog instead of the tray.
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundPushTest {
    @Test
    public void aMessagePushOnAnOpenScreenShowsTheNewMessageDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Jobs.logIn(app);
        ProjectHelper.setLastRefreshTime(app, System.currentTimeMillis());
        Robolectric.buildActivity(ProjectDetailActivity.class).setup();
        WebAppStub.Message message = new WebAppStub.Message();
        message.id = 55;
        message.taskId = 11;
        message.timestamp = System.currentTimeMillis() / 1000;
        message.body = "Tide is out now";
        message.from = "Coordinator";
        TestFieldNotesApplication.servers.webApp.state.messages.add(message);

        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("i", "901")
                .putExtra("aps-alert", "Tide is out now").putExtra("u", "fnc://projects/1/assignments/11/messages/55");
        Robolectric.buildService(FCMListenerService.class, push).create().startCommand(0, 1);

        Jobs.waitFor("the new message dialog", () -> "Tide is out now".equals(Jobs.dialogMessage()));
        assertTrue(new MessageDbAdapter().fetchForAssignedTask(11).length >= 2);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
