/*
 * Binds the viewer's loading indicator by id and clears it on unbind. The one-argument constructor
 * searches the activity's decor view. unbind may run only once; a second call throws
 * IllegalStateException because the target has already been cleared.
 */
package com.calvetec.fieldnotesv3.ui.entry;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvetec.fieldnotesv3.R;

public class FullsizePreviewActivity_ViewBinding implements Unbinder {
  private FullsizePreviewActivity target;

  public FullsizePreviewActivity_ViewBinding(FullsizePreviewActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public FullsizePreviewActivity_ViewBinding(FullsizePreviewActivity target, View source) {
    this.target = target;

    target.mLoadingIndicator = Utils.findRequiredViewAsType(source, R.id.loading_indicator, "field 'mLoadingIndicator'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    FullsizePreviewActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoadingIndicator = null;
  }
}
