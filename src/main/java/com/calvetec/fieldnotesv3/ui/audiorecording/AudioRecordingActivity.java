/*
 * Records one audio clip from the microphone into the assigned task's media file, lets the user
 * play it back, and on save turns it into a new entry handed to EntryManager for upload. A single
 * button cycles through four states held in mButtonState: handleAudioRecordClick picks the action
 * from the current state, and setButtonState redraws the button and stores the new state. While
 * recording, a background thread posts a microphone reading to the UI thread every 25 ms, and the
 * volume ring is sized from a running average. onPause stops whichever of recording or playback is
 * active so the recorder and player are released.
 */
package com.calvetec.fieldnotesv3.ui.audiorecording;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bugsnag.android.Bugsnag;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.db.AssignedTask;
import com.calvetec.fieldnotesv3.db.AssignedTaskDbAdapter;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.Project;
import com.calvetec.fieldnotesv3.services.EntryManager;
import com.calvetec.fieldnotesv3.ui.base.TrackLocationActivity;
import com.calvetec.fieldnotesv3.util.ColorHelper;
import com.calvetec.fieldnotesv3.util.ProjectImageRetriever;
import com.calvetec.fieldnotesv3.widgets.IconTextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioRecordingActivity extends TrackLocationActivity {

    /**
     * Record moves to stop-recording, which moves to play; play and stop-playback then alternate,
     * and the re-record button returns to record.
     */
    protected static final int BUTTON_STATE_RECORD = 0;
    protected static final int BUTTON_STATE_STOP_RECORDING = 1;
    protected static final int BUTTON_STATE_PLAY = 2;
    protected static final int BUTTON_STATE_STOP_PLAYBACK = 3;
    /**
     * Number of recent amplitude samples averaged for the volume ring; at one sample per 25 ms, 12
     * samples span about 300 ms.
     */
    private static final int AUDIO_AMPLITUDE_DAMPING_BUFFER_SIZE = 12;
    /**
     * Output path, set once in onCreate and shared by recording, playback and saving, so every
     * take in this screen records to the same file.
     */
    protected String mFilePath;
    @BindView(R.id.activity_audio_recording_background)
    ImageView mBackgroundImage;
    @BindView(R.id.toolbar)
    Toolbar mToolBar;
    @BindView(R.id.activity_audio_chronometer)
    Chronometer mChronometer;
    @BindView(R.id.activity_audio_volume_indicator)
    ImageView mVolumeIndicator;
    @BindView(R.id.activity_audio_chronometer_recording_dot)
    View mRecordingDot;
    @BindView(R.id.activity_audio_chronometer_container)
    ViewGroup mChronometerContainer;
    @BindView(R.id.activity_audio_button_container)
    ViewGroup mButtonContainer;
    @BindView(R.id.activity_audio_function_button)
    ImageView mAudioFunctionButton;
    @BindView(R.id.activity_audio_function_text)
    TextView mAudioFunctionText;
    @BindView(R.id.activity_audio_function_icon)
    IconTextView mAudioFunctionIcon;
    private AssignedTask mAssignedTask;
    private long mStartTime;
    /**
     * Pixel size of the round button, which is also the smallest size of the volume ring.
     */
    private int mAudioRecordingButtonSize;
    private int mButtonState = BUTTON_STATE_RECORD;
    private Project mProject;
    private MediaPlayer mMediaPlayer;
    private MediaRecorder mRecorder;
    private Thread mSoundLevelThread;
    /**
     * Newest amplitude at index 0, oldest at the end.
     */
    private List<Double> mAudioAmplitudeBuffer = new ArrayList<>();
    /**
     * Recording length in whole seconds, stored on the saved entry.
     */
    private int mSeconds;
    /**
     * Null until onCreateOptionsMenu runs; updateAfterRecording and reRecordAudioButtonClick both
     * use it.
     */
    private MenuItem mSaveMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_recording);

        // Keeps the screen on so the device doesn't sleep during a long recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ButterKnife.bind(this);
        setSupportActionBar(mToolBar);

        // show the back button
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.audio);
        // The launching intent must supply a Project parcelable and an int taskId; the project is
        // used on the next line, so a missing one throws here.
        mProject = getIntent().getParcelableExtra("Project");
        mToolBar.setBackground(new ColorDrawable(mProject.getSignatureColor()));
        int taskId = getIntent().getExtras().getInt("taskId");
        AssignedTaskDbAdapter assignedTaskDbAdapter = new AssignedTaskDbAdapter();
        mAssignedTask = assignedTaskDbAdapter.fetchById(taskId);
        mAudioRecordingButtonSize = getResources().getDimensionPixelSize(R.dimen.audio_recording_button_size);
        File path = getExternalFilesDir(null);

        mFilePath = mAssignedTask.getMediaStorageFile(path, AssignedTask.MEDIA_TYPE_AUDIO, false);

        // Creates the output folder up front so the recorder can create its file there.
        File parentFolder = new File(mFilePath).getParentFile();
        if (!parentFolder.exists()) {
            parentFolder.mkdirs();
        }

        setButtonState(BUTTON_STATE_RECORD);

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.WHITE));

        StateListDrawable stateListDrawable2 = new StateListDrawable();
        stateListDrawable2.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.WHITE));

        // show blurred image as background
        ProjectImageRetriever.getInstance(this).setBlurImageFromCache(mProject.getImageUrl(), mBackgroundImage);
    }

    private void playMedia() {
        playPreview(mFilePath);
    }

    /**
     * Returns true only if playback was actually running; an idle or finished player is still
     * released and cleared, so the next playPreview builds a fresh one.
     */
    private boolean stopMedia() {
        boolean success = false;
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                success = true;
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        return success;
    }

    /**
     * Shown when the recorder can't be set up; OK also finishes the activity.
     */
    protected void displayRecordingErrorMessage() {
        new AlertDialog.Builder(AudioRecordingActivity.this)
                .setTitle(R.string.audio_recording_failed_title)
                .setMessage(R.string.audio_recording_failed_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AudioRecordingActivity.this.finish();
                    }
                })
                .create()
                .show();
    }

    private void startRecording() {
        // Releases any recorder and level thread left from an earlier take before a new one is
        // built.
        stopRecording();

        try {
            mStartTime = System.currentTimeMillis();
            mRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, then output format, then encoder and its
            // settings, then output file, before prepare and start. The result is AAC in an MPEG-4
            // container at 96 kbps and 44.1 kHz.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setAudioEncodingBitRate(96000);
            mRecorder.setAudioSamplingRate(44100);
            mRecorder.setOutputFile(mFilePath);
            mRecorder.prepare();
            mRecorder.start();
            mVolumeIndicator.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            Bugsnag.notify(e);
            displayRecordingErrorMessage();
        } catch (IllegalStateException e) {
            displayRecordingErrorMessage();
        } catch (RuntimeException e) {
            Bugsnag.notify(e);
            displayRecordingErrorMessage();
        }

        // The thread only reads the level; the view change is posted with runOnUiThread because
        // views must be touched on the main thread. It ends when stopRecording interrupts it,
        // since sleep then throws InterruptedException.
        mSoundLevelThread = new Thread() {

            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        // check mic input every 25 ms
                        Thread.sleep(25);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMicrophoneLevel();
                            }
                        });
                    }
                } catch (InterruptedException ignored) {

                }
            }
        };

        mSoundLevelThread.start();
    }

    /**
     * Moves to play state once recording ends: hides the red dot, keeps the chronometer showing
     * the frozen length and reveals the save item.
     */
    private void updateAfterRecording() {
        setButtonState(BUTTON_STATE_PLAY);
        mRecordingDot.setVisibility(View.GONE);
        mChronometerContainer.setVisibility(View.VISIBLE);
        mChronometer.stop();
        mSaveMenuItem.setVisible(true);
    }

    private void updateAfterPlaying() {
        setButtonState(BUTTON_STATE_PLAY);
        mChronometer.stop();
    }

    /**
     * Leaving the screen stops an active recording and keeps what was captured, or else stops
     * playback; the UI is updated only for the one that actually stopped.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (stopRecording()) {
            updateAfterRecording();
        } else {
            boolean stopped = stopMedia();
            if (stopped) {
                updateAfterPlaying();
            }
        }
    }

    /**
     * Returns true only when an active recorder stopped cleanly. mSeconds is truncated, e.g.
     * 61,900 ms gives 61. If stop() throws, the recorder is released and false is returned.
     */
    private boolean stopRecording() {
        // Interrupting wakes the thread from its sleep and ends its loop; clearing the field lets
        // a later call skip this.
        if (mSoundLevelThread != null) {
            // try to stop the amplitude gathering thread
            try {
                mSoundLevelThread.interrupt();
                mSoundLevelThread = null;
            } catch (Exception ignored) {

            }
        }
        if (mRecorder != null) {
            mSeconds = (int) ((System.currentTimeMillis() - mStartTime) / 1000);
            // try to stop the recorder
            try {
                mRecorder.stop();
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
                mVolumeIndicator.setVisibility(View.GONE);
                return true;
            } catch (Exception ignored) {
                mRecorder.release();
                mRecorder = null;
            }
        }
        mVolumeIndicator.setVisibility(View.GONE);
        return false;
    }

    /**
     * Scales the recorder's peak amplitude since the previous call to 0..1 by dividing by 32767,
     * the largest 16-bit sample; e.g. a peak of 16384 gives about 0.5. Without a recorder the
     * level is 0.
     */
    public double getAmplitude() {
        if (mRecorder != null) {
            return (double) mRecorder.getMaxAmplitude() / 32767;
        } else {
            return 0;
        }
    }

    private void showMicrophoneLevel() {

        double currentAudioAmplitude = getAmplitude();

        // Each sample is pushed at the front; once the list passes 12 entries the last, oldest one
        // is dropped, so the average covers at most the 12 newest samples.
        mAudioAmplitudeBuffer.add(0, currentAudioAmplitude);

        if (mAudioAmplitudeBuffer.size() > AUDIO_AMPLITUDE_DAMPING_BUFFER_SIZE) {
            // remove the oldest amplitude from the buffer
            mAudioAmplitudeBuffer.remove(mAudioAmplitudeBuffer.size() - 1);
        }

        // The list always holds at least the sample just added, so the division below never
        // divides by zero.
        double avg = 0;

        for (int i = 0; i < mAudioAmplitudeBuffer.size(); i++) {
            avg += mAudioAmplitudeBuffer.get(i);
        }

        // compute the average
        avg = avg / mAudioAmplitudeBuffer.size();

        // scale volume meter
        int volumeSize = mAudioRecordingButtonSize + ((int) (avg * mAudioRecordingButtonSize) * 5);

        // The cast truncates before the factor of 5: with a 100 px button and avg 0.5, (int) 50.0
        // is 50, times 5 is 250, so the ring is 350 px; silence leaves it at the button size.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(volumeSize, volumeSize);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        mVolumeIndicator.setLayoutParams(layoutParams);
    }

    /**
     * Paths starting with "http" are parsed as a URL, anything else as a local file.
     * MediaPlayer.create prepares the player and returns null on failure, and then nothing starts.
     */
    private void playPreview(String filepath) {
        if (filepath.startsWith("http")) {
            mMediaPlayer = MediaPlayer.create(this, Uri.parse(filepath));
        } else {
            mMediaPlayer = MediaPlayer.create(this, Uri.fromFile(new File(filepath)));
        }
        if (mMediaPlayer != null) {
            // When the clip ends the button returns to play, which also stops the chronometer.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setButtonState(BUTTON_STATE_PLAY);
                }
            });
            mMediaPlayer.start();
        }
    }

    /**
     * Changes only the button's look and mButtonState; starting or stopping media is left to the
     * callers.
     */
    protected void setButtonState(int state) {
        int signatureColor = mProject.getSignatureColor();
        switch (state) {
            case BUTTON_STATE_RECORD: {
                mAudioFunctionButton.setImageResource(R.drawable.record_button);
                mAudioFunctionIcon.setText(R.string.fa_microphone);
                mAudioFunctionIcon.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                mAudioFunctionText.setText(R.string.record);
                mButtonContainer.setVisibility(View.GONE);
                mChronometerContainer.setVisibility(View.GONE);
                // color the round button for its pressed and normal states
                StateListDrawable stateListDrawable = (StateListDrawable) mAudioFunctionButton.getDrawable();
                stateListDrawable.setState(new int[]{android.R.attr.state_pressed});
                ((GradientDrawable) stateListDrawable.getCurrent()).setColor(ColorHelper.makeDarkerColor(signatureColor));
                stateListDrawable.setState(new int[]{});
                ((GradientDrawable) stateListDrawable.getCurrent()).setColor(signatureColor);
                break;
            }
            case BUTTON_STATE_STOP_RECORDING:
                // Stop-recording leaves the bottom buttons and chronometer as they were; the
                // caller shows the chronometer.
                mAudioFunctionButton.setImageResource(R.drawable.play_button_outline);
                mAudioFunctionIcon.setText(R.string.fa_stop);
                mAudioFunctionIcon.setTextColor(signatureColor);
                mAudioFunctionText.setText(R.string.stop);
                break;
            case BUTTON_STATE_PLAY: {
                mAudioFunctionButton.setImageResource(R.drawable.play_button_outline);
                mAudioFunctionIcon.setText(R.string.fa_play);
                mAudioFunctionIcon.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                mAudioFunctionText.setText(R.string.play);
                // Subclasses can keep the bottom buttons hidden by overriding showBottomButtons.
                if (showBottomButtons()) {
                    mButtonContainer.setVisibility(View.VISIBLE);
                }
                mChronometer.stop();
                break;
            }
            case BUTTON_STATE_STOP_PLAYBACK:
                mAudioFunctionButton.setImageResource(R.drawable.play_button_outline);
                mAudioFunctionIcon.setText(R.string.fa_stop);
                mAudioFunctionIcon.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                mAudioFunctionText.setText(R.string.stop);
                mButtonContainer.setVisibility(View.GONE);
                break;
        }
        mButtonState = state;
    }

    /**
     * Builds an audio entry from the task id, the inherited location fields, the file path and
     * mSeconds, passes it to EntryManager with the task's project id, then broadcasts NEW_UPLOAD
     * with the entry's id and closes the screen.
     */
    private void saveAudioRecording() {

        String audioRecordingTitle = getString(R.string.audio_recording);
        Entry newEntry = new Entry(mAssignedTask.getId(), audioRecordingTitle, mLatitude, mLongitude, "", mFilePath, null, Entry.AUDIO, mSeconds);

        EntryManager entryManager = new EntryManager(this);
        entryManager.createAndUploadNewEntry(newEntry, mAssignedTask.getProjectId());

        Intent newDownloadTask = new Intent("com.calvetec.fieldnotes.NEW_UPLOAD");
        newDownloadTask.putExtra("entryId", newEntry.getId());
        sendBroadcast(newDownloadTask);

        finish();
    }

    /**
     * Re-record only resets the button and hides save; the next take records to the same
     * mFilePath.
     */
    @OnClick(R.id.activity_audio_rerecord_button)
    public void reRecordAudioButtonClick() {
        setButtonState(BUTTON_STATE_RECORD);
        mSaveMenuItem.setVisible(false);
    }

    @OnClick(R.id.activity_audio_container)
    public void handleAudioRecordClick() {
        // In stop-recording state the UI moves to play even when stopRecording returns false. Each
        // record or play tap restarts the chronometer from zero.
        switch (mButtonState) {
            case BUTTON_STATE_RECORD:
                startRecording();
                setButtonState(BUTTON_STATE_STOP_RECORDING);
                mRecordingDot.setVisibility(View.VISIBLE);
                mChronometerContainer.setVisibility(View.VISIBLE);
                mChronometer.setBase(SystemClock.elapsedRealtime());
                mChronometer.start();
                break;
            case BUTTON_STATE_STOP_RECORDING:
                stopRecording();
                updateAfterRecording();
                break;
            case BUTTON_STATE_PLAY:
                playMedia();
                mRecordingDot.setVisibility(View.GONE);
                setButtonState(BUTTON_STATE_STOP_PLAYBACK);
                mChronometerContainer.setVisibility(View.VISIBLE);
                mChronometer.setBase(SystemClock.elapsedRealtime());
                mChronometer.start();
                break;
            case BUTTON_STATE_STOP_PLAYBACK:
                stopMedia();
                updateAfterPlaying();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_entry, menu);
        mSaveMenuItem = menu.findItem(R.id.menu_save);
        // Save stays hidden until a take has been recorded; updateAfterRecording shows it.
        mSaveMenuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // handle back button
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_save:
                saveAudioRecording();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When the hook returns true, only the dialog's delete button goes back, and cancel keeps
        // the screen open; otherwise back leaves at once.
        if (shouldConfirmOnExit()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.delete_confirm_message)
                    .setPositiveButton(R.string.delete, (dialogInterface, i) -> AudioRecordingActivity.super.onBackPressed())
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Hook for subclasses; true here, so back always asks first.
     */
    protected boolean shouldConfirmOnExit() {
        return true;
    }

    /**
     * Hook read in play state; true here, so the bottom buttons appear after each take or
     * playback.
     */
    protected boolean showBottomButtons() {
        return true;
    }
}
