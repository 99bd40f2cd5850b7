/*
 * Runs both video sources into AddVideoActivity for project 2 and task 21. chooseVideoOption
 * presses the video button, clicks the given item of its list dialog and returns the intent
 * started for a result. Item 0 opens VideoCaptureActivity, whose result must lead to
 * AddVideoActivity with the recorded file's URI. Item 1 picks from the gallery through a content
 * URI, and only that AddVideoActivity is built, saved and uploaded. A last step opens
 * ModifyVideoActivity for an entry id that does not exist.
 */
package com.calvetec.fieldnotesv3.ui.entry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.application.TestFieldNotesApplication;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.db.ProjectDbAdapter;
import com.calvetec.fieldnotesv3.services.Uploader;
import com.calvetec.fieldnotesv3.ui.assignedtask.AssignedTaskDetailActivity;
import com.calvetec.fieldnotesv3.videocamera.VideoCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * Videos come from the in-app recorder or the gallery into AddVideoActivity and upload in shards.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEntryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * After item option is clicked, idling the main looper lets the choice start its activity
     * before the intent is read back.
     */
    private Intent chooseVideoOption(AssignedTaskDetailActivity task, int option) {
        task.handleVideoButtonPress();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(task).getNextStartedActivityForResult().intent;
    }

    @Test
    public void recordsInTheAppOrPicksFromTheGalleryAndUploads() throws Exception {
        // Camera, audio and location are granted before any screen opens, so the test answers no
        // permission requests.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Jobs.logIn(app);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        Intent taskIntent = new Intent(app, AssignedTaskDetailActivity.class)
                .putExtra("Project", new ProjectDbAdapter().fetchById(2)).putExtra("taskId", 21);
        ActivityController<AssignedTaskDetailActivity> taskScreen = Robolectric.buildActivity(AssignedTaskDetailActivity.class, taskIntent).setup();
        AssignedTaskDetailActivity task = taskScreen.get();
        // The fixed seed gives the same 200000 pseudo-random bytes on every run; they serve as
        // both the recorded and the picked video.
        byte[] video = new byte[200000];
        new Random(5).nextBytes(video);

        Intent recorderIntent = chooseVideoOption(task, 0);
        // The camera is registered before the recorder is built, so the recorder finds exactly one
        // camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        VideoCaptureActivity recorder = Robolectric.buildActivity(VideoCaptureActivity.class, recorderIntent).setup().get();
        // With one camera there is nothing to switch to.
        assertEquals(View.INVISIBLE, recorder.findViewById(R.id.videocapture_switch_camera).getVisibility());
        // Record is clicked twice, to start and then to stop, before accept sets the result that
        // names the output file.
        recorder.findViewById(R.id.videocapture_recordbtn_iv).performClick();
        recorder.findViewById(R.id.videocapture_recordbtn_iv).performClick();
        recorder.findViewById(R.id.videocapture_acceptbtn_iv).performClick();
        Intent recorded = shadowOf(recorder).getResultIntent();
        String fileName = recorded.getStringExtra(VideoCaptureActivity.EXTRA_OUTPUT_FILENAME);
        // Nothing is really recorded under Robolectric, so the test writes the video bytes into
        // the file the recorder named.
        Files.write(new File(fileName).toPath(), video);
        shadowOf(task).receiveResult(recorderIntent, Activity.RESULT_OK, recorded);
        // The recorder path is checked only as far as starting AddVideoActivity with the file's
        // URI in the "URI" extra. That activity is never built, so only the gallery video is saved
        // below.
        Intent fromRecorder = shadowOf(task).getNextStartedActivity();
        assertEquals(AddVideoActivity.class.getName(), fromRecorder.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(fileName)).toString(), fromRecorder.getStringExtra("URI"));

        Uri picked = Uri.parse("content://media/external/video/media/42");
        // The content resolver serves the video bytes for the gallery URI. A 320 by 240 frame is
        // registered for the same data source for the metadata retriever to return.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(video));
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(app, picked), -1,
                Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        Intent galleryIntent = chooseVideoOption(task, 1);
        shadowOf(task).receiveResult(galleryIntent, Activity.RESULT_OK, new Intent().setData(picked));
        AddVideoActivity add = Robolectric.buildActivity(AddVideoActivity.class, shadowOf(task).getNextStartedActivity()).setup().get();
        // Closed here: Robolectric's looper never ends the list's smooth scroll that a new upload starts on it.
        taskScreen.pause().stop().destroy();
        // The gallery video is copied into the app; the wait ends when filePath is set and the
        // copy holds all 200000 bytes.
        Jobs.waitFor("the copied video", () -> add.filePath != null && new File(add.filePath).length() == video.length);
        ((EditText) add.findViewById(R.id.activity_add_entry_text)).setText("Bearing three");
        shadowOf(add).clickMenuItem(R.id.menu_save);
        // Only one entry exists for task 21, because only the gallery video was saved.
        Entry saved = new EntryDbAdapter().fetchForAssignedTask(21)[0];
        assertEquals(Entry.VIDEO, saved.getMediaType());

        Uploader.run(saved, 2);
        Entry uploaded = new EntryDbAdapter().fetchById(saved.getId());
        assertEquals(Entry.STATE_UPLOAD_COMPLETE, uploaded.getState());
        // The server stub must hold exactly the generated bytes under "entries/" plus the server
        // entry id.
        assertArrayEquals(video, TestFieldNotesApplication.servers.uploads.files.get("entries/" + uploaded.getEntryId()));

        Intent gone = new Intent(app, ModifyVideoActivity.class).putExtra("Project", new ProjectDbAdapter().fetchById(2))
                .putExtra("taskId", 21).putExtra("id", saved.getId() + 1);
        assertTrue(Robolectric.buildActivity(ModifyVideoActivity.class, gone).setup().get().isFinishing());
    }
}
