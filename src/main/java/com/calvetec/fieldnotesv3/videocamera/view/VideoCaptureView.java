/*
 * A video recording screen that inflates its own layout, sends every button click to a single
 * RecordingButtonInterface, and exposes the camera preview to its owner. The owner drives what is
 * shown by calling one of three state methods as recording moves on: updateUINotRecording when
 * idle, updateUIRecordingOngoing while recording, and updateUIRecordingFinished with an optional
 * thumbnail afterwards. Each state method sets the visibility of every button it touches, so the
 * latest call decides the screen. Clicks are ignored until setRecordingButtonInterface has been
 * called.
 */
package com.calvetec.fieldnotesv3.videocamera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.videocamera.preview.CapturePreview;

public class VideoCaptureView extends FrameLayout implements View.OnClickListener {

    private ImageView mRecordBtnIv;
    private TextView mAcceptBtnIv;
    private TextView mRetryBtnIv;
    private TextView mCancelButton;
    private View mPlayBtnIv;
    private ImageView mCameraSwitch; // switches camera between front and back
    private ImageView mFlashSwitch; // switches flash off or on depending on camera selected
    private ViewGroup mCameraButtonContainer; //container for all buttons
    /**
     * Stays null until setRecordingButtonInterface is called, and onClick does nothing while it is
     * null.
     */
    private RecordingButtonInterface mRecordingInterface;
    private ImageView mThumbnailIv;
    /**
     * Shows elapsed recording time; its base is reset each time recording starts.
     */
    private Chronometer mChronometer;
    private View mRecordingDot;
    private CapturePreview mCapturePreview;

    public VideoCaptureView(Context context) {
        super(context);
        initialize(context);
    }

    public VideoCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public VideoCaptureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public void initialize(Context context) {
        // Inflating with this as the root attaches the layout's children to this view, so rootView
        // is this view and the lookups below find those children.
        View rootView = inflate(context, R.layout.view_videocapture, this);

        mRecordBtnIv = rootView.findViewById(R.id.videocapture_recordbtn_iv);
        mAcceptBtnIv = rootView.findViewById(R.id.videocapture_acceptbtn_iv);
        mRetryBtnIv = rootView.findViewById(R.id.videocapture_retrybtn_iv);
        mPlayBtnIv = rootView.findViewById(R.id.videocapture_playbtn_iv);
        mCameraSwitch = rootView.findViewById(R.id.videocapture_switch_camera); // buttons used on screen
        mFlashSwitch = rootView.findViewById(R.id.videocapture_switch_flash);
        mCameraButtonContainer = rootView.findViewById(R.id.videocapture_button_container);
        mChronometer = rootView.findViewById(R.id.video_capture_chronometer);
        mRecordingDot = rootView.findViewById(R.id.video_capture_chronometer_recording_dot);
        mCancelButton = rootView.findViewById(R.id.videocapture_button_cancel);

        mRecordBtnIv.setOnClickListener(this);
        mAcceptBtnIv.setOnClickListener(this);
        mRetryBtnIv.setOnClickListener(this);
        mFlashSwitch.setOnClickListener(this);
        mCameraSwitch.setOnClickListener(this);
        mPlayBtnIv.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        mThumbnailIv = rootView.findViewById(R.id.videocapture_preview_iv);
        mCapturePreview = rootView.findViewById(R.id.videocapture_preview_sv);

        // INVISIBLE rather than GONE keeps the switch's space in the layout, so the other buttons
        // do not shift on single-camera devices.
        if (Camera.getNumberOfCameras() == 1) {
            mCameraSwitch.setVisibility(INVISIBLE);
        }
    }

    public void setRecordingButtonInterface(RecordingButtonInterface recordingInterface) {
        mRecordingInterface = recordingInterface;

    }

    public CapturePreview getCapturePreview() {
        return mCapturePreview;
    }

    /**
     * Delegates to the preview, which owns the camera surface.
     */
    public void resetPreviewSurface() {
        mCapturePreview.resetPreview();
    }

    public void updateUIHidden() {
        mCameraButtonContainer.setVisibility(GONE);
    }

    public void updateUINotRecording() {
        // Clearing the selected state and restoring the record image lets the button's drawables
        // show the idle look again after a recording.
        mRecordBtnIv.setSelected(false);
        mRecordBtnIv.setVisibility(VISIBLE);
        mAcceptBtnIv.setVisibility(GONE);
        mRetryBtnIv.setVisibility(GONE);
        mThumbnailIv.setVisibility(GONE);
        mCapturePreview.setVisibility(VISIBLE);
        mCameraButtonContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.camera_buttons_background));
        mFlashSwitch.setVisibility(VISIBLE);
        // Applies the same single-camera rule as initialize, because updateUIRecordingOngoing and
        // updateUIRecordingFinished set this switch to GONE.
        mCameraSwitch.setVisibility(Camera.getNumberOfCameras() == 1 ? INVISIBLE : VISIBLE);
        mChronometer.stop();
        mRecordBtnIv.setImageResource(R.drawable.record_button);
        mPlayBtnIv.setVisibility(View.GONE);
        mRecordBtnIv.setVisibility(View.VISIBLE);
        mCancelButton.setVisibility(VISIBLE);
    }

    public void updateUIRecordingOngoing() {
        mRecordBtnIv.setSelected(true);
        mRecordBtnIv.setVisibility(VISIBLE);
        mAcceptBtnIv.setVisibility(GONE);
        mRetryBtnIv.setVisibility(GONE);
        mThumbnailIv.setVisibility(GONE);
        mRecordBtnIv.setImageResource(R.drawable.stop_button);
        mCapturePreview.setVisibility(VISIBLE);
        // A transparent container lets the live preview show behind the buttons while recording.
        mCameraButtonContainer.setBackgroundColor(Color.TRANSPARENT);
        // Both switches are GONE while recording, so neither the camera nor the flash can be
        // changed until the next idle state.
        mFlashSwitch.setVisibility(GONE);
        mCameraSwitch.setVisibility(GONE);
        // Setting the base to the current elapsed time makes the chronometer count up from zero
        // for this recording.
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();
        mRecordingDot.setVisibility(VISIBLE);
        mPlayBtnIv.setVisibility(View.GONE);
        mRecordBtnIv.setVisibility(View.VISIBLE);
        mCancelButton.setVisibility(GONE);
    }

    public void updateUIRecordingFinished(Bitmap bmThumbnail) {
        mRecordBtnIv.setVisibility(INVISIBLE);
        mAcceptBtnIv.setVisibility(VISIBLE);
        mRetryBtnIv.setVisibility(VISIBLE);
        mThumbnailIv.setVisibility(VISIBLE);
        mCapturePreview.setVisibility(VISIBLE);
        // With a null bitmap the thumbnail view is still shown but keeps whatever image it had
        // before.
        if (bmThumbnail != null) {
            mThumbnailIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mThumbnailIv.setImageBitmap(bmThumbnail);
        }
        mCameraButtonContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.camera_buttons_background));
        mFlashSwitch.setVisibility(GONE);
        mCameraSwitch.setVisibility(GONE);
        mChronometer.stop();
        mRecordingDot.setVisibility(GONE);
        mPlayBtnIv.setVisibility(View.VISIBLE);
        // This overrides the INVISIBLE set at the start of the method, so after this call the
        // record button takes no space and the play button stands in its place.
        mRecordBtnIv.setVisibility(View.GONE);
    }

    public void setFlashButtonVisible(boolean visible) {

        // GONE rather than INVISIBLE lets the rest of the row close the gap when the flash switch
        // is hidden.
        if (visible) {
            mFlashSwitch.setVisibility(VISIBLE);
        } else {
            mFlashSwitch.setVisibility(GONE);
        }
    }

    public void hideCapturePreview() {
        mCapturePreview.setVisibility(GONE);
    }

    // Click Listeners for the ImageBtns of the views for when the button is clicked.

    @Override
    public void onClick(View view) {
        // Every click is ignored until a listener has been set.
        if (mRecordingInterface == null) return;

        // Buttons are told apart by id, so each id in the layout must be distinct; a click from a
        // view whose id matches none of these does nothing.
        if (view.getId() == mPlayBtnIv.getId()) {
            mRecordingInterface.onPlayButtonClicked();
        } else if (view.getId() == mRecordBtnIv.getId()) {
            mRecordingInterface.onRecordButtonClicked();
        } else if (view.getId() == mAcceptBtnIv.getId()) {
            mRecordingInterface.onAcceptButtonClicked();
        } else if (view.getId() == mRetryBtnIv.getId()) {
            mRecordingInterface.onRetryButtonClicked();
        } else if (view.getId() == mCameraSwitch.getId()) {
            mRecordingInterface.onCameraSwitchClicked();
        } else if (view.getId() == mFlashSwitch.getId()) {
            mRecordingInterface.onFlashSwitchClicked();
        } else if (view.getId() == mCancelButton.getId()) {
            mRecordingInterface.onCancelClicked();
        }
    }
}
