/*
 * Binds the entry screen's ten views to fields of AddEntryActivity and clears them again in
 * unbind. No click listeners are set here; Edit and Delete get theirs in the activity's onCreate.
 * Each lookup fails at once with a message naming the field if the id is missing or the view has
 * the wrong type.
 */
package com.calvetec.fieldnotesv3.ui.entry;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.widgets.IconTextView;
import com.calvetec.fieldnotesv3.widgets.RoundedTextButton;

public class AddEntryActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled; unbind sets it to null to mark the bindings as cleared.
   */
  private AddEntryActivity target;

  public AddEntryActivity_ViewBinding(AddEntryActivity target) {
    // Searches from the window's decor view, so the content view must already be set when this
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  public AddEntryActivity_ViewBinding(AddEntryActivity target, View source) {
    this.target = target;

    target.mIcon = Utils.findRequiredViewAsType(source, R.id.activity_add_entry_icon, "field 'mIcon'", IconTextView.class);
    target.mTextEntry = Utils.findRequiredViewAsType(source, R.id.activity_add_entry_text, "field 'mTextEntry'", EditText.class);
    target.mStaticText = Utils.findRequiredViewAsType(source, R.id.activity_add_entry_static_text, "field 'mStaticText'", TextView.class);
    target.mDescriptionHeading = Utils.findRequiredViewAsType(source, R.id.activity_add_entry_description_heading, "field 'mDescriptionHeading'", TextView.class);
    target.mMissingImageIcon = Utils.findRequiredViewAsType(source, R.id.activity_add_entry_missing_image_icon, "field 'mMissingImageIcon'", IconTextView.class);
    target.mEditButton = Utils.findRequiredViewAsType(source, R.id.activity_add_entry_edit_button, "field 'mEditButton'", RoundedTextButton.class);
    target.mDeleteButton = Utils.findRequiredViewAsType(source, R.id.activity_add_entry_delete_button, "field 'mDeleteButton'", RoundedTextButton.class);
    target.mToolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolBar'", Toolbar.class);
    target.mPlayButton = Utils.findRequiredViewAsType(source, R.id.activity_add_entry_play_button, "field 'mPlayButton'", ViewGroup.class);
    // Bound as a plain View, so this lookup checks only that the view exists, not its type.
    target.mediaContainerView = Utils.findRequiredView(source, R.id.activity_add_entry_image_container, "field 'mediaContainerView'");
  }

  @Override
  public void unbind() {
    AddEntryActivity target = this.target;
    // A second unbind throws, because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, the activity's view fields read null, so code still running later must not use
    // them.
    target.mIcon = null;
    target.mTextEntry = null;
    target.mStaticText = null;
    target.mDescriptionHeading = null;
    target.mMissingImageIcon = null;
    target.mEditButton = null;
    target.mDeleteButton = null;
    target.mToolBar = null;
    target.mPlayButton = null;
    target.mediaContainerView = null;
  }
}
