/*
 * Opens every screen of the app once, each with the extras its caller passes, and checks that it
 * builds a window. A logged-in user, project 1 and task 11 come from Jobs.logIn. A text entry and
 * an audio entry are created first so that the entry-editing screens have ids to load. The open
 * helper sets each intent's component and runs the full Robolectric setup lifecycle.
 */
package com.calvetec.fieldnotesv3.ui;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.db.Project;
import com.calvetec.fieldnotesv3.db.ProjectDbAdapter;
import com.calvetec.fieldnotesv3.messaging.ChatsListActivity;
import com.calvetec.fieldnotesv3.ui.assignedtask.AssignedTaskDetailActivity;
import com.calvetec.fieldnotesv3.ui.audiorecording.AudioRecordingActivity;
import com.calvetec.fieldnotesv3.ui.entry.AddTextActivity;
import com.calvetec.fieldnotesv3.ui.entry.FullsizePreviewActivity;
import com.calvetec.fieldnotesv3.ui.entry.ModifyAudioActivity;
import com.calvetec.fieldnotesv3.ui.entry.ModifyTextActivity;
import com.calvetec.fieldnotesv3.ui.login.HowToLoginActivity;
import com.calvetec.fieldnotesv3.ui.login.LogInActivity;
import com.calvetec.fieldnotesv3.ui.messaging.MessagingActivity;
import com.calvetec.fieldnotesv3.ui.projectdetail.ProjectDetailActivity;
import com.calvetec.fieldnotesv3.ui.settings.SettingsActivity;
import com.calvetec.fieldnotesv3.uploads.UploadsActivity;
import com.calvetec.fieldnotesv3.videocamera.VideoCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Every screen inflates its layout and finds its views when opened with the extras its caller
 * gives.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyScreenOpens() throws Exception {
        Jobs.logIn(context);
        // Project 1 is passed as the "Project" extra to the screens that take one.
        Project project = new ProjectDbAdapter().fetchById(1);
        Entry text = new Entry(11, "A note", 0, 0, null, null, null, Entry.TEXT, 0);
        new EntryDbAdapter().createEntry(text);
        File audioFile = new File(context.getExternalFilesDir(null), "audio.m4a");
        // The empty file gives the audio entry and the preview screen a path that exists.
        new FileOutputStream(audioFile).close();
        Entry audio = new Entry(11, "A sound", 0, 0, null, audioFile.getPath(), null, Entry.AUDIO, 3);
        new EntryDbAdapter().createEntry(audio);
        // The modify screens below treat entries[0] as the text entry and entries[1] as the audio
        // one, relying on the order they are returned in.
        Entry[] entries = new EntryDbAdapter().fetchForAssignedTask(11);

        open(LogInActivity.class, new Intent());
        open(ProjectDetailActivity.class, new Intent());
        open(SettingsActivity.class, new Intent());
        open(UploadsActivity.class, new Intent().putExtra("Project", project));
        open(ChatsListActivity.class, new Intent().putExtra("Project", project));
        // This intent, with project 1 and task 11, serves every task-level screen. The modify
        // screens copy it and add their entry id.
        Intent task = new Intent().putExtra("Project", project).putExtra("taskId", 11);
        open(AssignedTaskDetailActivity.class, task);
        open(HowToLoginActivity.class, task);
        open(MessagingActivity.class, task);
        open(AddTextActivity.class, task);
        open(AudioRecordingActivity.class, task);
        open(ModifyTextActivity.class, new Intent(task).putExtra("id", entries[0].getId()));
        open(ModifyAudioActivity.class, new Intent(task).putExtra("id", entries[1].getId()));
        open(FullsizePreviewActivity.class, new Intent().putExtra(FullsizePreviewActivity.EXTRA_PATH, audioFile.getPath())
                .putExtra(FullsizePreviewActivity.EXTRA_IS_VIDEO, true));
        // The video capture screen takes only an output directory, here the app's external files
        // directory.
        open(VideoCaptureActivity.class, new Intent().putExtra(VideoCaptureActivity.EXTRA_OUTPUT_DIRECTORY,
                context.getExternalFilesDir(null).getPath()));
    }

    private static void open(Class<? extends Activity> screen, Intent intent) {
        // setClass fills in the component, since most of the intents above are built without one.
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        // setup runs the activity through create, start and resume, so a layout or view lookup
        // that fails would throw here.
        assertNotNull(Robolectric.buildActivity(screen, intent).setup().get().getWindow().getDecorView());
    }
}
