/*
 * Checks that a fresh install is routed from EntryActivity to LogInActivity, and that once the
 * login screen is up the device registers for push on the test push server.
 */
package com.calvetec.fieldnotesv3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calvetec.fieldnotesv3.application.TestFieldNotesApplication;
import com.calvetec.fieldnotesv3.ui.login.LogInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.boxcar.push.Boxcar;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void newUserLandsOnLoginAndDeviceRegistersForPush() {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(LogInActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(LogInActivity.class, next).setup();
        // Polls for up to 20 seconds, advancing the main looper between checks so the app's
        // delayed work can run.
        Jobs.waitFor("push registration", () -> Boxcar.getState(entry) == Boxcar.PushState.registered);
        // Exactly one device must be recorded, so registration happened once.
        assertEquals(1, TestFieldNotesApplication.servers.push.devices.size());
    }
}
