/*
 * Checks that a media upload interrupted partway resumes without resending chunks. The first run
 * fails after one chunk. Runs with the session or existence request refused leave the entry
 * failed. A clean run then completes it under the same server entry id, and the chunk count shows
 * that no chunk was sent twice. A final run on an entry the server already holds completes without
 * any new chunks.
 */
package com.calvetec.fieldnotesv3.services;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.application.TestFieldNotesApplication;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

import stubs.UploadEndpointStub;

/**
 * An interrupted upload restarts its entry and sends only the chunks the endpoint lacks; an entry
 * the server already completed is locked (423) and counts as uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ResumeUploadTest {
    @Test
    public void resumesWithTheMissingChunksOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Jobs.logIn(app);
        File photo = Jobs.photo(new File(app.getExternalFilesDir(null), "quay.jpg"));
        try (RandomAccessFile file = new RandomAccessFile(photo, "rw")) {
            // The file is padded to at least two chunks, with a 2-byte partial last one. For
            // example, with a 100-byte chunk size and a 250-byte photo the length becomes
            // (250/100+1)*100+2 = 302, which makes four chunks.
            file.setLength((photo.length() / UploadEndpointStub.CHUNK_SIZE + 1) * UploadEndpointStub.CHUNK_SIZE + 2);
        }
        Entry entry = new Entry(11, "Quay", 0, 0, null, photo.getPath(), null, Entry.IMAGE, 0);
        new EntryManager(app).createAndUploadNewEntry(entry, 1);
        UploadEndpointStub uploads = TestFieldNotesApplication.servers.uploads;
        // This is a ceiling division. For 302 bytes and 100-byte chunks it gives (302+99)/100 = 4.
        int chunks = (int) ((photo.length() + UploadEndpointStub.CHUNK_SIZE - 1) / UploadEndpointStub.CHUNK_SIZE);

        uploads.refuseChunksAfter = 1;
        Uploader.run(entry, 1);
        assertEquals(Entry.STATE_FAILED, new EntryDbAdapter().fetchById(entry.getId()).getState());
        // Only the one chunk accepted before the refusal was counted.
        assertEquals(1, uploads.chunkPuts);

        uploads.refuseChunksAfter = -1;
        // Each refused request name is also the assertion message, so a failure shows which step
        // left the entry in an unexpected state.
        for (String refused : new String[]{"POST /v1/session", "POST /v1/exist"}) {
            uploads.refuse = refused;
            Uploader.run(new EntryDbAdapter().fetchById(entry.getId()), 1);
            assertEquals(refused, Entry.STATE_FAILED, new EntryDbAdapter().fetchById(entry.getId()).getState());
        }
        uploads.refuse = null;
        Entry failed = new EntryDbAdapter().fetchById(entry.getId());
        Uploader.run(failed, 1);
        Entry resumed = new EntryDbAdapter().fetchById(entry.getId());
        assertEquals(Entry.STATE_UPLOAD_COMPLETE, resumed.getState());
        // The resumed upload keeps the server entry id of the failed attempt instead of creating
        // another entry.
        assertEquals(failed.getEntryId(), resumed.getEntryId());
        // The total is one per chunk, so the chunk accepted before the failure was not sent again.
        assertEquals(chunks, uploads.chunkPuts);

        // Marking the completed entry as failed makes the next run meet an entry the server
        // already finished.
        new EntryDbAdapter().updateEntryState(resumed, Entry.STATE_FAILED);
        Uploader.run(new EntryDbAdapter().fetchById(entry.getId()), 1);
        assertEquals(Entry.STATE_UPLOAD_COMPLETE, new EntryDbAdapter().fetchById(entry.getId()).getState());
        // The unchanged count shows that no chunk was sent for the locked entry.
        assertEquals(chunks, uploads.chunkPuts);
    }
}
