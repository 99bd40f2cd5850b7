/*
 * Records a video with the device camera and lets the user review, retry or accept it. The camera
 * is opened in onResume and released in onPause, after any running recording is stopped. The
 * record button toggles: with no recorder it builds and starts one, otherwise it stops it and
 * shows a thumbnail. mOutputFile holds the latest recording, which play, retry and accept all act
 * on.
 */
package com.calvetec.fieldnotesv3.videocamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.calvetec.fieldnotesv3.ui.base.BaseActivity;
import com.calvetec.fieldnotesv3.videocamera.view.RecordingButtonInterface;
import com.calvetec.fieldnotesv3.videocamera.view.VideoCaptureView;

import java.io.File;
import java.io.IOException;

/**
 * The in-app video recorder: started for a result with the output directory in
 * EXTRA_OUTPUT_DIRECTORY, it returns the recorded file's path in EXTRA_OUTPUT_FILENAME.
 */
public class VideoCaptureActivity extends BaseActivity implements RecordingButtonInterface {
    public static final String EXTRA_OUTPUT_DIRECTORY = "com.calvetec.fieldnotesv3.extraoutputdirectory";
    public static final String EXTRA_OUTPUT_FILENAME = "com.calvetec.fieldnotesv3.extraoutputfilename";
    private static final String TAG = "VideoCaptureActivity";

    private VideoCaptureView mVideoCaptureView;
    private Camera mCamera;
    /**
     * Non-null exactly while a recording runs; this decides what the record button does.
     */
    private MediaRecorder mRecorder;
    private int mCameraId = 0;
    private boolean mFlashOn;
    private File mOutputFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVideoCaptureView = new VideoCaptureView(this);
        mVideoCaptureView.setRecordingButtonInterface(this);
        setContentView(mVideoCaptureView);
        mVideoCaptureView.updateUINotRecording();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening here and releasing in onPause frees the camera for other apps while this screen
        // is hidden.
        openCamera();
    }

    @Override
    protected void onPause() {
        // The recording is stopped before the camera is released, since the recorder is still
        // using that camera.
        stopRecording();
        releaseCamera();
        super.onPause();
    }

    private void openCamera() {
        try {
            // Camera.open throws when the camera is busy or absent; mCamera then stays null and no
            // preview starts.
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Log.w(TAG, "Camera could not be opened", e);
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        // The flash button shows only when the camera reports supported flash modes at all.
        mVideoCaptureView.setFlashButtonVisible(parameters.getSupportedFlashModes() != null);
        mVideoCaptureView.getCapturePreview().setCamera(mCamera);
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onRecordButtonClicked() {
        if (mRecorder != null) {
            stopRecording();
            // Built from the finished file, so stopRecording has to run first.
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(mOutputFile.getAbsolutePath(),
                    MediaStore.Images.Thumbnails.MINI_KIND);
            mVideoCaptureView.updateUIRecordingFinished(thumbnail);
            return;
        }
        // Named by the current time in milliseconds, so recordings in one directory do not
        // overwrite each other.
        mOutputFile = new File(getIntent().getStringExtra(EXTRA_OUTPUT_DIRECTORY),
                "video_" + System.currentTimeMillis() + ".mp4");
        mRecorder = new MediaRecorder();
        try {
            if (mCamera != null) {
                // MediaRecorder can use the camera only once it is unlocked; stopRecording locks
                // it again for the preview.
                mCamera.unlock();
                mRecorder.setCamera(mCamera);
            }
            // MediaRecorder needs its sources before the output format, the encoders and file
            // after it, and prepare before start; these calls keep that order.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mRecorder.setOutputFile(mOutputFile.getAbsolutePath());
            mRecorder.setPreviewDisplay(mVideoCaptureView.getCapturePreview().getHolder().getSurface());
            mRecorder.prepare();
            mRecorder.start();
            mVideoCaptureView.updateUIRecordingOngoing();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Recording could not start", e);
            // The half-configured recorder is released and cleared, so the next click starts
            // afresh.
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void stopRecording() {
        if (mRecorder == null) {
            return;
        }
        try {
            // stop throws when nothing usable was recorded, e.g. right after start; the recorder
            // is released below anyway.
            mRecorder.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "Recording stopped without data", e);
        }
        mRecorder.release();
        mRecorder = null;
        if (mCamera != null) {
            mCamera.lock();
        }
    }

    @Override
    public void onAcceptButtonClicked() {
        Intent result = new Intent();
        result.putExtra(EXTRA_OUTPUT_FILENAME, mOutputFile.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onRetryButtonClicked() {
        if (mOutputFile != null) {
            // The rejected recording is deleted before the screen returns to its idle state.
            mOutputFile.delete();
        }
        mVideoCaptureView.updateUINotRecording();
        mVideoCaptureView.resetPreviewSurface();
    }

    @Override
    public void onPlayButtonClicked() {
        Intent play = new Intent(Intent.ACTION_VIEW);
        // The file is shared as a FileProvider URI under packageName + ".provider", and the flag
        // lets the viewing app read it.
        play.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".provider", mOutputFile), "video/mp4");
        play.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(play);
    }

    @Override
    public void onCameraSwitchClicked() {
        releaseCamera();
        // Cycles through the cameras, with two: 0, 1, 0; Math.max keeps the divisor at 1 when none
        // are reported.
        mCameraId = (mCameraId + 1) % Math.max(1, Camera.getNumberOfCameras());
        openCamera();
    }

    @Override
    public void onFlashSwitchClicked() {
        if (mCamera == null) {
            return;
        }
        mFlashOn = !mFlashOn;
        Camera.Parameters parameters = mCamera.getParameters();
        // Torch mode keeps the light on for the whole recording.
        parameters.setFlashMode(mFlashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(parameters);
    }

    @Override
    public void onCancelClicked() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
