/*
 * Drives a photo entry from the task screen to the server. The photo button's first option shows a
 * location rationale, then location and camera are requested one at a time, and then the camera
 * intent starts. The test writes the picture itself and AddMediaActivity copies it. Saving stores
 * an entry for task 11. Uploader.run must then leave identical bytes on the server stub, sent in
 * as many chunk PUTs as the chunk size implies.
 */
package com.calvetec.fieldnotesv3.ui.entry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

import stubs.StubServers;
import stubs.UploadEndpointStub;

@RunWith(RobolectricTestRunner.class)
public class PhotoEntryTest {
    @Test
    public void takesAPictureAfterTheLocationAndCameraRequestsAndUploadsItInShards() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Jobs.logIn(app);
        // Gives external storage 1000000 blocks, 500000 of them free and available, and the next
        // line marks it mounted, so the flow sees writable storage with room on it.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent taskIntent = new Intent(app, AssignedTaskDetailActivity.class)
                .putExtra("Project", new ProjectDbAdapter().fetchById(1)).putExtra("taskId", 11);
        ActivityController<AssignedTaskDetailActivity> taskScreen = Robolectric.buildActivity(AssignedTaskDetailActivity.class, taskIntent).setup();
        AssignedTaskDetailActivity task = taskScreen.get();
        // Item 0 of the list dialog is the option that leads to the camera; idling the main looper
        // lets the click run before the rationale dialog is read.
        task.handlePhotoButtonPress();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(task.getString(R.string.NSLocationWhenInUseUsageDescription), Jobs.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Location is asked for before the camera, each in its own request; answer fails if a
        // request names anything else.
        answer(task, Manifest.permission.ACCESS_FINE_LOCATION);
        answer(task, Manifest.permission.CAMERA);

        Intent camera = shadowOf(task).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Robolectric has no camera, so Jobs.photo creates the picture file, and the result comes
        // back as RESULT_OK with no data intent.
        File picture = Jobs.photo(new File(task.getExternalFilesDir(null), "photo.jpg"));
        shadowOf(task).receiveResult(camera, Activity.RESULT_OK, null);
        AddMediaActivity add = Robolectric.buildActivity(AddMediaActivity.class, shadowOf(task).getNextStartedActivity()).setup().get();
        // Closed here: Robolectric's looper never ends the list's smooth scroll that a new upload starts on it.
        taskScreen.pause().stop().destroy();
        // The wait ends only when filePath is set and the copy there has the picture's full
        // length.
        Jobs.waitFor("the copied photo", () -> add.filePath != null && new File(add.filePath).length() == picture.length());

        ((EditText) add.findViewById(R.id.activity_add_entry_text)).setText("Quay wall");
        shadowOf(add).clickMenuItem(R.id.menu_save);
        Entry saved = new EntryDbAdapter().fetchForAssignedTask(11)[0];

        Uploader.run(saved, 1);
        Entry uploaded = new EntryDbAdapter().fetchById(saved.getId());
        assertEquals(Entry.STATE_UPLOAD_COMPLETE, uploaded.getState());
        StubServers servers = TestFieldNotesApplication.servers;
        byte[] local = Files.readAllBytes(new File(uploaded.getFilePath()).toPath());
        assertArrayEquals(local, servers.uploads.files.get("entries/" + uploaded.getEntryId()));
        // This is ceiling division: with a chunk size of 100 and a 250-byte file, (250 + 99) / 100
        // = 3 PUTs, so a partial last chunk counts as one.
        assertEquals((local.length + UploadEndpointStub.CHUNK_SIZE - 1) / UploadEndpointStub.CHUNK_SIZE, servers.uploads.chunkPuts);
        // Without a file larger than one chunk, a single PUT would pass the count check.
        assertTrue(local.length > UploadEndpointStub.CHUNK_SIZE);
    }

    /**
     * The platform's permission screen grants the one permission it was asked for, and answers.
     */
    private static void answer(Activity activity, String permission) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{permission}, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The grant is recorded before the result is delivered, so a permission check made while
        // the result is handled sees it.
        shadowOf(activity.getApplication()).grantPermissions(permission);
        // The reply carries the names and results extras in the shape the platform returns them:
        // the one name paired with PERMISSION_GRANTED.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        // Idling lets the app act on the result, such as issuing the next request, before the
        // caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
