package com.calvetec.fieldnotesv3.ui.entry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.application.TestFieldNotesApplication;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.db.ProjectDbAdapter;
import com.calvetec.fieldnotesv3.services.Uploader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubs.StubServers;
import stubs.UploadEndpointStub;

@RunWith(RobolectricTestRunner.class)
public class PhotoEntryTest {
    @Test
    public void savesAPickedPhotoAndUploadsItInShards() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Jobs.logIn(app);
        File picked = Jobs.photo(new File(app.getCacheDir(), "picked.jpg"));
        Intent intent = new Intent(app, AddMediaActivity.class).putExtra("Project", new ProjectDbAdapter().fetchById(1))
                .putExtra("taskId", 11).putExtra("URI", Uri.fromFile(picked).toString());
        AddMediaActivity add = Robolectric.buildActivity(AddMediaActivity.class, intent).setup().get();
        Jobs.waitFor("the copied photo", () -> add.filePath != null && new File(add.filePath).length() == picked.length());

        ((EditText) add.findViewById(R.id.activity_add_entry_text)).setText("Quay wall");
        shadowOf(add).clickMenuItem(R.id.menu_save);
        Entry saved = new EntryDbAdapter().fetchForAssignedTask(11)[0];

        Uploader.run(saved, 1);
        Entry uploaded = new EntryDbAdapter().fetchById(saved.getId());
        assertEquals(Entry.STATE_UPLOAD_COMPLETE, uploaded.getState());
        StubServers servers = TestFieldNotesApplication.servers;
        byte[] local = Files.readAllBytes(new File(uploaded.getFilePath()).toPath());
        assertArrayEquals(local, servers.uploads.files.get("entries/" + uploaded.getEntryId()));
        assertEquals((local.length + UploadEndpointStub.CHUNK_SIZE - 1) / UploadEndpointStub.CHUNK_SIZE, servers.uploads.chunkPuts);
        assertTrue(local.length > UploadEndpointStub.CHUNK_SIZE);
    }
}
