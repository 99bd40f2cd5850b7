/*
 * Binds a Camera to this surface and restarts the preview whenever the camera or the surface
 * changes. setCamera and the surface callbacks may arrive in either order: the one that finds both
 * ready starts the preview, while earlier calls return early.
 */
package com.calvetec.fieldnotesv3.videocamera.preview;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's live picture while a video is framed and recorded.
 */
public class CapturePreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CapturePreview";
    private Camera mCamera;

    public CapturePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
        resetPreview();
    }

    /**
     * Starts the preview again on this surface, as after a recording or a camera switch.
     */
    public void resetPreview() {
        // A surface not yet created or already destroyed cannot show a preview, so nothing happens
        // until surfaceCreated.
        if (mCamera == null || getHolder().getSurface() == null || !getHolder().getSurface().isValid()) {
            return;
        }
        try {
            // Stopping first lets the preview be bound to this holder anew even when it was
            // already running.
            mCamera.stopPreview();
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            // Failures are only logged and the view stays blank.
            Log.w(TAG, "Camera preview could not start", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        resetPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        resetPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview stops here, before the surface it draws on is gone.
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
