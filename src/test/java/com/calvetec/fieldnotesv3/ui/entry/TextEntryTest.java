/*
 * Creates a text entry from the task screen and follows it to the server. A save with no text is
 * refused with a toast, and the screen stays open. A save with padded text stores a trimmed
 * description in the queued state. Uploader.run then creates the entry on the web app stub with
 * the location fed in earlier and type "text".
 */
package com.calvetec.fieldnotesv3.ui.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.application.TestFieldNotesApplication;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.db.ProjectDbAdapter;
import com.calvetec.fieldnotesv3.services.Uploader;
import com.calvetec.fieldnotesv3.ui.assignedtask.AssignedTaskDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.WebAppStub;

@RunWith(RobolectricTestRunner.class)
public class TextEntryTest {
    @Test
    public void savesATextEntryWithItsLocationAndCreatesItOnTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location is granted before any screen opens, instead of being answered through request
        // screens as in the photo test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Jobs.logIn(app);
        Intent taskIntent = new Intent(app, AssignedTaskDetailActivity.class)
                .putExtra("Project", new ProjectDbAdapter().fetchById(1)).putExtra("taskId", 11);
        ActivityController<AssignedTaskDetailActivity> taskScreen = Robolectric.buildActivity(AssignedTaskDetailActivity.class, taskIntent).setup();
        AssignedTaskDetailActivity task = taskScreen.get();
        task.handleTextButtonPress();
        AddTextActivity add = Robolectric.buildActivity(AddTextActivity.class, shadowOf(task).getNextStartedActivity()).setup().get();
        // Closed here: Robolectric's looper never ends the list's smooth scroll that a new upload starts on it.
        taskScreen.pause().stop().destroy();

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.125);
        here.setAccuracy(5);
        // The location is passed straight to the activity's listener; latitude 51.5 later appears
        // on the server as text starting with "51.500000".
        add.onLocationChanged(here);

        shadowOf(add).clickMenuItem(R.id.menu_save);
        // The first save has no text, so it must be refused without closing the screen.
        assertEquals(add.getString(R.string.text_required), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.activity_add_entry_text)).setText("  Wall is cracked  ");
        shadowOf(add).clickMenuItem(R.id.menu_save);
        Entry saved = new EntryDbAdapter().fetchForAssignedTask(11)[0];
        // The two leading and two trailing spaces are stripped before the description is stored.
        assertEquals("Wall is cracked", saved.getDescription());
        assertEquals(Entry.STATE_UPLOAD_QUEUED, saved.getState());

        Uploader.run(saved, 1);
        Entry uploaded = new EntryDbAdapter().fetchById(saved.getId());
        // A text entry has no file to send, so it ends as STATE_ENTRY_COMPLETE rather than the
        // upload state the photo and video tests reach.
        assertEquals(Entry.STATE_ENTRY_COMPLETE, uploaded.getState());
        WebAppStub.Entry onServer = null;
        // Finds the server entry by the id the upload stored locally; if none matches, onServer
        // stays null and the description check fails.
        for (WebAppStub.Entry each : TestFieldNotesApplication.servers.webApp.state.entries) {
            if (each.id == uploaded.getEntryId()) {
                onServer = each;
            }
        }
        assertEquals("Wall is cracked", onServer.description);
        // Only the first nine characters are compared, so the check holds for "51.500000" followed
        // by any further digits.
        assertEquals("51.500000", onServer.latitude.substring(0, 9));
        assertEquals("text", onServer.type);
    }
}
