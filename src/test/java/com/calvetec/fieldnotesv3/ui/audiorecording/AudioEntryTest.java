/*
 * Records, plays, re-records, saves and uploads an audio entry for task 12. The recorder is opened
 * from the task screen's audio button. Its function button cycles between record, stop and play,
 * and the label shows the next action. Bytes written to the recorder's file stand for the
 * recording, and after the upload they must match the stored file byte for byte. The server entry
 * must also be typed as audio.
 */
package com.calvetec.fieldnotesv3.ui.audiorecording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import stubs.WebAppStub;

@RunWith(RobolectricTestRunner.class)
public class AudioEntryTest {
    @Test
    public void recordsPlaysReRecordsSavesAndUploads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Camera and microphone permissions are granted ahead of time, so the recorder starts
        // without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Jobs.logIn(app);
        // This registers block counts for external storage so that free-space checks see room to
        // record.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        Intent taskIntent = new Intent(app, AssignedTaskDetailActivity.class)
                .putExtra("Project", new ProjectDbAdapter().fetchById(1)).putExtra("taskId", 12);
        ActivityController<AssignedTaskDetailActivity> taskScreen = Robolectric.buildActivity(AssignedTaskDetailActivity.class, taskIntent).setup();
        AssignedTaskDetailActivity task = taskScreen.get();
        task.handleAudioButtonPress();
        // The recorder is built from the intent that the task screen started.
        AudioRecordingActivity recorder = Robolectric.buildActivity(AudioRecordingActivity.class,
                shadowOf(task).getNextStartedActivity()).setup().get();
        // Closed here: Robolectric's looper never ends the list's smooth scroll that a new upload starts on it.
        taskScreen.pause().stop().destroy();
        View button = recorder.findViewById(R.id.activity_audio_function_button);
        TextView label = recorder.findViewById(R.id.activity_audio_function_text);
        // A fixed seed makes the bytes the same on every run.
        byte[] sound = new byte[150000];
        new Random(3).nextBytes(sound);

        click(button);
        assertEquals(recorder.getString(R.string.stop), label.getText().toString());
        // The recorder's output path is filled with the known bytes while recording is in
        // progress, before stop is pressed.
        Files.write(new File(recorder.mFilePath).toPath(), sound);
        click(button);
        assertEquals(recorder.getString(R.string.play), label.getText().toString());
        click(button);
        assertEquals(recorder.getString(R.string.stop), label.getText().toString());
        click(button);
        assertEquals(recorder.getString(R.string.play), label.getText().toString());

        // Re-record returns the button to its record state.
        click(recorder.findViewById(R.id.activity_audio_re_record));
        assertEquals(recorder.getString(R.string.record), label.getText().toString());
        // This records and stops again, so the saved entry comes from the second take.
        click(button);
        click(button);
        // Saving through the menu writes the entry to the database under task 12.
        shadowOf(recorder).clickMenuItem(R.id.menu_save);
        Entry saved = new EntryDbAdapter().fetchForAssignedTask(12)[0];
        assertEquals(Entry.AUDIO, saved.getMediaType());

        Uploader.run(saved, 1);
        Entry uploaded = new EntryDbAdapter().fetchById(saved.getId());
        assertEquals(Entry.STATE_UPLOAD_COMPLETE, uploaded.getState());
        // The upload stub keeps files under "entries/" plus the server entry id.
        assertArrayEquals(sound, TestFieldNotesApplication.servers.uploads.files.get("entries/" + uploaded.getEntryId()));
        WebAppStub.Entry onServer = null;
        // The loop finds the server entry with the uploaded entry's id. If no entry matches,
        // onServer stays null and the asserts below throw.
        for (WebAppStub.Entry each : TestFieldNotesApplication.servers.webApp.state.entries) {
            if (each.id == uploaded.getEntryId()) {
                onServer = each;
            }
        }
        assertEquals("audio/mp4", onServer.contentType);
        assertEquals("audio", onServer.type);
    }

    /**
     * A click, then the main looper runs, as between two taps (ButterKnife re-enables its clicks there).
     */
    private static void click(View view) {
        // Idling after each click runs anything the click posted before the next step reads the
        // label.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
