/*
 * Binds the audio recording screen's views to fields of an AudioRecordingActivity and wires two
 * click handlers to it, then undoes all of this in unbind. The constructor looks up each view by
 * id under the given root and fails at once if one is missing or has the wrong type. It keeps the
 * two clickable views in its own fields so unbind can later detach their listeners. unbind may run
 * only once: it clears target first, so a second call throws.
 */
package com.calvetec.fieldnotesv3.ui.audiorecording;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.widgets.IconTextView;

public class AudioRecordingActivity_ViewBinding implements Unbinder {
  /**
   * Activity that receives the views and click calls; unbind sets it to null to mark the bindings
   * as cleared.
   */
  private AudioRecordingActivity target;

  /**
   * Function button view, kept only so unbind can remove its click listener.
   */
  private View view2131361820;

  /**
   * Re-record view, kept for the same reason; the activity itself has no field for it.
   */
  private View view2131361921;

  public AudioRecordingActivity_ViewBinding(AudioRecordingActivity target) {
    // Searches from the window's decor view, so the activity's content view must already be set
    // when this runs.
    this(target, target.getWindow().getDecorView());
  }

  public AudioRecordingActivity_ViewBinding(final AudioRecordingActivity target, View source) {
    this.target = target;

    View view;
    target.mToolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolBar'", Toolbar.class);
    // One lookup serves both the field and the click handler, so a failure message names both of
    // them.
    view = Utils.findRequiredView(source, R.id.activity_audio_function_button, "field 'mAudioFunctionButton' and method 'handleAudioRecordClick'");
    target.mAudioFunctionButton = Utils.castView(view, R.id.activity_audio_function_button, "field 'mAudioFunctionButton'", ImageView.class);
    view2131361820 = view;
    // Butterknife's debouncing listener collapses rapid repeat clicks, so a double tap calls
    // handleAudioRecordClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.handleAudioRecordClick();
      }
    });
    target.mAudioFunctionIcon = Utils.findRequiredViewAsType(source, R.id.activity_audio_function_icon, "field 'mAudioFunctionIcon'", IconTextView.class);
    target.mAudioFunctionText = Utils.findRequiredViewAsType(source, R.id.activity_audio_function_text, "field 'mAudioFunctionText'", TextView.class);
    target.mChronometerContainer = Utils.findRequiredViewAsType(source, R.id.activity_audio_chronometer_container, "field 'mChronometerContainer'", ViewGroup.class);
    target.mChronometer = Utils.findRequiredViewAsType(source, R.id.activity_audio_chronometer, "field 'mChronometer'", Chronometer.class);
    target.mBackgroundImage = Utils.findRequiredViewAsType(source, R.id.activity_audio_recording_background, "field 'mBackgroundImage'", ImageView.class);
    target.mRecordingDot = Utils.findRequiredView(source, R.id.activity_audio_chronometer_recording_dot, "field 'mRecordingDot'");
    target.mButtonContainer = Utils.findRequiredViewAsType(source, R.id.activity_audio_button_container, "field 'mButtonContainer'", ViewGroup.class);
    target.mVolumeIndicator = Utils.findRequiredViewAsType(source, R.id.activity_audio_volume_indicator, "field 'mVolumeIndicator'", ImageView.class);
    // Only a click is bound here; the view is not stored on the activity.
    view = Utils.findRequiredView(source, R.id.activity_audio_re_record, "method 'reRecordAudioButtonClick'");
    view2131361921 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.reRecordAudioButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    AudioRecordingActivity target = this.target;
    // Reading target into a local before clearing it is what makes a repeated unbind detectable.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolBar = null;
    target.mAudioFunctionButton = null;
    target.mAudioFunctionIcon = null;
    target.mAudioFunctionText = null;
    target.mChronometerContainer = null;
    target.mChronometer = null;
    target.mBackgroundImage = null;
    target.mRecordingDot = null;
    target.mButtonContainer = null;
    target.mVolumeIndicator = null;

    // Removing the listeners drops the views' references back to the activity through the
    // anonymous handlers.
    view2131361820.setOnClickListener(null);
    view2131361820 = null;
    view2131361921.setOnClickListener(null);
    view2131361921 = null;
  }
}
