/*
 * Binds the view fields of UploadsHelper.ViewHolder to the views of one upload row and later
 * releases them. The constructor looks up each view by ID under source and assigns it to the
 * matching field, and unbind nulls the same fields. An instance serves a single holder, and unbind
 * can run only once, because it clears target before the fields.
 */
package com.calvetec.fieldnotesv3.uploads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.widgets.IconTextView;

public class UploadsHelper$ViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder whose fields were filled; set to null by unbind, which marks the binding as
   * cleared.
   */
  private UploadsHelper.ViewHolder target;

  public UploadsHelper$ViewHolder_ViewBinding(UploadsHelper.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field when the ID is absent under source or the
    // view has another type, so a row layout must contain all eleven views.
    target.image = Utils.findRequiredViewAsType(source, R.id.assigned_task_entry_row_image, "field 'image'", ImageView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.assigned_task_entry_row_container, "field 'container'", ViewGroup.class);
    target.text = Utils.findRequiredViewAsType(source, R.id.assigned_task_entry_row_text, "field 'text'", TextView.class);
    target.imageIcon = Utils.findRequiredViewAsType(source, R.id.assigned_task_entry_row_icon, "field 'imageIcon'", IconTextView.class);
    target.statusIcon = Utils.findRequiredViewAsType(source, R.id.assigned_task_entry_row_status_icon, "field 'statusIcon'", IconTextView.class);
    target.statusText = Utils.findRequiredViewAsType(source, R.id.assigned_task_entry_row_status_text, "field 'statusText'", TextView.class);
    target.progressText = Utils.findRequiredViewAsType(source, R.id.assigned_task_entry_row_progress_text, "field 'progressText'", TextView.class);
    target.progressContainer = Utils.findRequiredViewAsType(source, R.id.assigned_task_entry_row_progress_container, "field 'progressContainer'", ViewGroup.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.assigned_task_entry_row_progress_bar, "field 'progressBar'", ProgressBar.class);
    target.progressIcon = Utils.findRequiredViewAsType(source, R.id.assigned_task_entry_row_progress_icon, "field 'progressIcon'", IconTextView.class);
    // bottomPad is declared as a plain View, so it is looked up without a type check or cast.
    target.bottomPad = Utils.findRequiredView(source, R.id.assigned_task_entry_row_bottom_pad, "field 'bottomPad'");
  }

  @Override
  public void unbind() {
    UploadsHelper.ViewHolder target = this.target;
    // A second unbind finds target already null and throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.container = null;
    target.text = null;
    target.imageIcon = null;
    target.statusIcon = null;
    target.statusText = null;
    target.progressText = null;
    target.progressContainer = null;
    target.progressBar = null;
    target.progressIcon = null;
    target.bottomPad = null;
  }
}
