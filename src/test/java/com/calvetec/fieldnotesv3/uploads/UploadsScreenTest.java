/*
 * Builds two photo entries for project 1 through EntryManager and opens UploadsActivity with that
 * project in its "Project" extra. It calls Uploader.run directly, so each entry's state can be
 * checked between steps. A reconnection is simulated by firing onAvailable on every network
 * callback the ConnectivityManager shadow holds.
 */
package com.calvetec.fieldnotesv3.uploads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.db.ProjectDbAdapter;
import com.calvetec.fieldnotesv3.services.EntryManager;
import com.calvetec.fieldnotesv3.services.Uploader;
import com.calvetec.fieldnotesv3.util.ProjectHelper;
import com.calvetec.fieldnotesv3.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;

/**
 * The uploads screen lists what waits to upload, pauses and resumes uploading; when the network
 * comes back, pending uploads start again.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadsScreenTest {
    @Test
    public void listsPausesResumesAndRestartsOnReconnection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Jobs.logIn(app);
        ProjectHelper.setCurrentProjectId(app, 1);
        Entry first = new Entry(11, "First", 0, 0, null, Jobs.photo(new File(app.getExternalFilesDir(null), "a.jpg")).getPath(), null, Entry.IMAGE, 0);
        Entry second = new Entry(11, "Second", 0, 0, null, Jobs.photo(new File(app.getExternalFilesDir(null), "b.jpg")).getPath(), null, Entry.IMAGE, 0);
        new EntryManager(app).createAndUploadNewEntry(first, 1);
        new EntryManager(app).createAndUploadNewEntry(second, 1);

        UploadsActivity screen = Robolectric.buildActivity(UploadsActivity.class,
                new Intent(app, UploadsActivity.class).putExtra("Project", new ProjectDbAdapter().fetchById(1))).setup().get();
        RecyclerView list = screen.findViewById(R.id.uploads_list);
        // Both entries are still waiting, so the adapter shows two rows.
        assertEquals(2, list.getAdapter().getItemCount());

        TextView pauseResume = screen.findViewById(R.id.pause_resume_button);
        // Pausing sets the stored paused flag, relabels the button to the upload-now text and
        // moves the queued first entry to STATE_PAUSED.
        pauseResume.performClick();
        assertTrue(Settings.getPausedUploadState(app));
        assertEquals(screen.getString(R.string.upload_now_button), pauseResume.getText().toString());
        assertEquals(Entry.STATE_PAUSED, new EntryDbAdapter().fetchById(first.getId()).getState());
        // Running the uploader on a paused entry must leave it paused rather than upload it.
        Uploader.run(new EntryDbAdapter().fetchById(first.getId()), 1);
        assertEquals(Entry.STATE_PAUSED, new EntryDbAdapter().fetchById(first.getId()).getState());

        // Resuming puts the first entry back to STATE_UPLOAD_QUEUED, and the next run then
        // completes it.
        pauseResume.performClick();
        assertEquals(Entry.STATE_UPLOAD_QUEUED, new EntryDbAdapter().fetchById(first.getId()).getState());
        Uploader.run(new EntryDbAdapter().fetchById(first.getId()), 1);
        assertEquals(Entry.STATE_UPLOAD_COMPLETE, new EntryDbAdapter().fetchById(first.getId()).getState());

        // Marks the second entry incomplete so the reconnection below has an entry to restart.
        new EntryDbAdapter().updateEntryState(second, Entry.STATE_INCOMPLETE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Simulates a network appearing: each registered callback gets onAvailable with a shadow
        // Network of id 1.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        // Reconnection must requeue the incomplete entry, and a run then completes it.
        assertEquals(Entry.STATE_UPLOAD_QUEUED, new EntryDbAdapter().fetchById(second.getId()).getState());
        Uploader.run(new EntryDbAdapter().fetchById(second.getId()), 1);
        assertEquals(Entry.STATE_UPLOAD_COMPLETE, new EntryDbAdapter().fetchById(second.getId()).getState());
    }
}
