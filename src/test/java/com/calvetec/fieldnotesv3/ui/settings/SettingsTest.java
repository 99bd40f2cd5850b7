/*
 * Checks the settings screen with a logged-in user and one image entry queued for upload. Clearing
 * old files must delete an unrelated file in external storage but keep the queued one, and logout
 * must be refused with a toast while that entry waits. Once the entry is marked complete, logout
 * must finish the screen, invalidate the user, empty the stored projects, start LogInActivity and
 * remove the device from the push server stub.
 */
package com.calvetec.fieldnotesv3.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.application.TestFieldNotesApplication;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.db.ProjectDbAdapter;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.ui.login.LogInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import io.boxcar.push.Boxcar;
import stubs.PushServerStub;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void clearsOldMediaAndLogsOutOnceNothingWaitsToUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        User user = Jobs.logIn(app);
        PushServerStub push = TestFieldNotesApplication.servers.push;
        // Registration must reach the push stub first, or the unregistration checked at the end
        // could pass without logout having done anything.
        Jobs.waitFor("push registration", () -> push.devices.values().stream().anyMatch(d -> "agent-alias".equals(d.alias)));
        File old = new File(app.getExternalFilesDir(null), "old.jpg");
        File pendingFile = new File(app.getExternalFilesDir(null), "pending.jpg");
        assertTrue(old.createNewFile() && pendingFile.createNewFile());
        Entry pending = new Entry(11, "Waiting", 0, 0, null, pendingFile.getPath(), null, Entry.IMAGE, 0);
        pending.setState(Entry.STATE_UPLOAD_QUEUED);
        // Stored with STATE_UPLOAD_QUEUED, this entry is what keeps pending.jpg through the
        // clean-out and blocks the first logout below.
        new EntryDbAdapter().createEntry(pending);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("agent@example.com", ((TextView) settings.findViewById(R.id.activity_settings_user_email)).getText().toString());
        settings.findViewById(R.id.activity_settings_clear_out_old_files_button).performClick();
        Jobs.waitFor("old media deleted", () -> !old.exists());
        assertTrue(pendingFile.exists());

        settings.findViewById(R.id.activity_settings_logout_button).performClick();
        assertEquals(settings.getString(R.string.cannot_logout), ShadowToast.getTextOfLatestToast());
        assertTrue(user.isValid());

        // Re-reads the entry by id before changing its state, so the second logout click meets no
        // waiting upload.
        new EntryDbAdapter().updateEntryState(new EntryDbAdapter().fetchById(pending.getId()), Entry.STATE_UPLOAD_COMPLETE);
        settings.findViewById(R.id.activity_settings_logout_button).performClick();
        assertTrue(settings.isFinishing());
        assertFalse(user.isValid());
        assertEquals(0, new ProjectDbAdapter().fetchAllIds().size());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LogInActivity.class.getName(), next.getComponent().getClassName());
        // Unregistration finishes asynchronously, so the test waits until the stub holds no
        // devices and Boxcar reports unregistered.
        Jobs.waitFor("push unregistration", () -> push.devices.isEmpty() && Boxcar.getState(app) == Boxcar.PushState.unregistered);
    }
}
