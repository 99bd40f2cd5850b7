/*
 * Connects UploadsActivity's annotated fields to views found under a root view and routes
 * pause/resume button clicks to onPauseResumeClicked. unbind reverses this.
 */
package com.calvetec.fieldnotesv3.uploads;

import android.view.View;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.widgets.RoundedTextButton;

public class UploadsActivity_ViewBinding implements Unbinder {
  private UploadsActivity target;

  private View view7f080130;

  public UploadsActivity_ViewBinding(UploadsActivity target) {
    // Uses the window decor view as the root, so the layout must already be set; onCreate calls
    // setContentView before ButterKnife.bind.
    this(target, target.getWindow().getDecorView());
  }

  public UploadsActivity_ViewBinding(final UploadsActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with an error naming the quoted field if the view is missing or
    // has the wrong type.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.pause_resume_button, "field 'pauseResumeButton' and method 'onPauseResumeClicked'");
    target.pauseResumeButton = Utils.castView(view, R.id.pause_resume_button, "field 'pauseResumeButton'", RoundedTextButton.class);
    // Keeps the button so unbind can detach its listener later.
    view7f080130 = view;
    // DebouncingOnClickListener drops clicks that arrive in rapid succession, so one burst of taps
    // toggles pause only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onPauseResumeClicked();
      }
    });
    target.contentViewFlipper = Utils.findRequiredViewAsType(source, R.id.content_view_flipper, "field 'contentViewFlipper'", ViewFlipper.class);
    target.uploadsList = Utils.findRequiredViewAsType(source, R.id.uploads_list, "field 'uploadsList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    UploadsActivity target = this.target;
    // A second call to unbind throws, since target is already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.pauseResumeButton = null;
    target.contentViewFlipper = null;
    target.uploadsList = null;

    view7f080130.setOnClickListener(null);
    view7f080130 = null;
  }
}
