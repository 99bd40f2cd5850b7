package com.calvetec.fieldnotesv3.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.application.FieldNotesApplication;
import com.calvetec.fieldnotesv3.application.TestFieldNotesApplication;
import com.calvetec.fieldnotesv3.ui.messaging.MessagingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.boxcar.push.Boxcar;
import io.boxcar.push.FCMListenerService;
import io.boxcar.push.model.BXCNotification;
import stubs.PushServerStub;

@RunWith(RobolectricTestRunner.class)
public class PushReceiveTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void deliver(Intent message) {
        Robolectric.buildService(FCMListenerService.class, message.setAction("com.google.firebase.MESSAGING_EVENT"))
                .create().startCommand(0, 1);
    }

    @Test
    public void showsAStoredMessagePushThatOpensItsThreadAndIsTracked() throws Exception {
        Jobs.logIn(app);
        PushServerStub push = TestFieldNotesApplication.servers.push;
        Jobs.waitFor("push registration", () -> push.devices.values().stream().anyMatch(d -> "agent-alias".equals(d.alias)));
        String image = TestFieldNotesApplication.servers.webApp.url() + "media/none.png";
        deliver(new Intent().putExtra("i", "900").putExtra("aps-alert", "Please check the quay again")
                .putExtra("u", "fnc://projects/1/assignments/11/messages/1").putExtra("@title", "Harbour").putExtra("@img", image));
        deliver(new Intent().putExtra("aps-alert", "no id"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(FieldNotesApplication.NOTIFICATION_CHANNEL_MESSAGES, shown.getChannelId());
        BXCNotification stored = Boxcar.getLastEvents(app, 5).get(0);
        assertEquals(1, Boxcar.getLastEvents(app, 5).size());
        assertEquals("Harbour", stored.getTitle());
        assertEquals(image, stored.getImageURL());

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MessagingActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(11, tap.getIntExtra("AssignedTaskId", 0));
        Robolectric.buildActivity(MessagingActivity.class, tap).setup();
        Jobs.waitFor("the opened push tracked", () -> push.devices.values().stream()
                .anyMatch(d -> d.received.contains("900 active")));
    }
}
