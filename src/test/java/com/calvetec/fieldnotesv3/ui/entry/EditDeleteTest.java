/*
 * Edits and deletes a text entry through ModifyTextActivity against the stub web app. The entry is
 * first created and uploaded, so the server holds it as its newest entry. An edit is saved locally
 * and on the server. A read-only entry makes the server reply with a conflict, shown as the
 * unexpected-conflict dialog. Delete appears only once the entry is marked failed. It fails with
 * the check-connection message while the server is unreachable, then removes the entry both
 * locally and on the server.
 */
package com.calvetec.fieldnotesv3.ui.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.application.TestFieldNotesApplication;
import com.calvetec.fieldnotesv3.config.Config;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.db.ProjectDbAdapter;
import com.calvetec.fieldnotesv3.services.EntryManager;
import com.calvetec.fieldnotesv3.services.Uploader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.WebAppStub;

/**
 * An entry is edited (PUT) and deleted (DELETE) from its screen; the server's conflict (409) is
 * reported as one.
 */
@RunWith(RobolectricTestRunner.class)
public class EditDeleteTest {
    @Test
    public void editsReportsAConflictAndDeletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Jobs.logIn(app);
        Entry entry = new Entry(11, "First note", 0, 0, null, null, null, Entry.TEXT, 0);
        new EntryManager(app).createAndUploadNewEntry(entry, 1);
        Uploader.run(entry, 1);
        WebAppStub.State server = TestFieldNotesApplication.servers.webApp.state;
        // The entry just uploaded is the last one in the stub's list, and the test keeps that
        // object to read its server-side description and id.
        WebAppStub.Entry onServer = server.entries.get(server.entries.size() - 1);

        Intent intent = new Intent(app, ModifyTextActivity.class).putExtra("Project", new ProjectDbAdapter().fetchById(1))
                .putExtra("taskId", 11).putExtra("id", entry.getId());
        ModifyTextActivity modify = Robolectric.buildActivity(ModifyTextActivity.class, intent).setup().get();
        // The edit button must be pressed first to turn the screen into editing mode before the
        // text is changed.
        modify.findViewById(R.id.activity_add_entry_edit_button).performClick();
        ((EditText) modify.findViewById(R.id.activity_add_entry_text)).setText("Second note");
        shadowOf(modify).clickMenuItem(R.id.menu_save);
        TextView shown = modify.findViewById(R.id.activity_add_entry_static_text);
        // The static text changes only after the save, so the wait covers the request to the
        // server.
        Jobs.waitFor("the edit", () -> "Second note".equals(shown.getText().toString()));
        assertEquals("Second note", onServer.description);
        assertEquals("Second note", new EntryDbAdapter().fetchById(entry.getId()).getDescription());
        // Delete stays hidden here because this entry's upload completed.
        assertEquals(View.GONE, modify.findViewById(R.id.activity_add_entry_delete_button).getVisibility());

        // Listing the entry as read-only on the task makes the stub answer the next edit with a
        // conflict.
        server.tasks.get(0).readOnly.add(onServer.id);
        modify.findViewById(R.id.activity_add_entry_edit_button).performClick();
        ((EditText) modify.findViewById(R.id.activity_add_entry_text)).setText("Third note");
        shadowOf(modify).clickMenuItem(R.id.menu_save);
        Jobs.waitFor("the conflict", () -> modify.getString(R.string.unexpected_conflict).equals(Jobs.dialogMessage()));
        // The conflict leaves the server's description at the last successful edit.
        assertEquals("Second note", onServer.description);

        server.tasks.get(0).readOnly.clear();
        // Only an entry whose upload did not complete offers Delete.
        new EntryDbAdapter().updateEntryState(new EntryDbAdapter().fetchById(entry.getId()), Entry.STATE_FAILED);
        // A new screen is built, so it reads the entry in its failed state and shows Delete.
        ModifyTextActivity unsent = Robolectric.buildActivity(ModifyTextActivity.class, intent).setup().get();
        View delete = unsent.findViewById(R.id.activity_add_entry_delete_button);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // The web app address is saved so it can be restored, then pointed at port 1 so the
        // deletion fails to connect.
        String webApp = Config.sWebappServer;
        Config.sWebappServer = "http://localhost:1/";
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor("the unsent deletion", () -> unsent.getString(R.string.login_check_internet_connection).equals(Jobs.dialogMessage()));
        // A failed deletion keeps the local entry.
        assertNotNull(new EntryDbAdapter().fetchById(entry.getId()));

        Config.sWebappServer = webApp;
        delete.performClick();
        // Delete asks for confirmation in an alert dialog, and the positive button carries out the
        // deletion.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A successful deletion finishes the screen.
        Jobs.waitFor("the deletion", unsent::isFinishing);
        assertNull(new EntryDbAdapter().fetchById(entry.getId()));
        // The entry is gone from the server as well, matched by its server id.
        assertTrue(server.entries.stream().noneMatch(e -> e.id == onServer.id));
    }
}
