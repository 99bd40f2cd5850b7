/*
 * Binds the messaging layout's views to MessagingActivity: each required view is found by id under
 * the given root view and stored in the matching activity field, with the quoted field name used
 * to describe a view that is missing or of the wrong type. unbind sets those fields back to null
 * and can run only once.
 */
package com.calvetec.fieldnotesv3.ui.messaging;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvetec.fieldnotesv3.R;

public class MessagingActivity_ViewBinding implements Unbinder {
  private MessagingActivity target;

  public MessagingActivity_ViewBinding(MessagingActivity target) {
    // Uses the window's decor view as the root, so setContentView must run first.
    this(target, target.getWindow().getDecorView());
  }

  public MessagingActivity_ViewBinding(MessagingActivity target, View source) {
    this.target = target;

    target.toolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolBar'", Toolbar.class);
    target.messageList = Utils.findRequiredViewAsType(source, R.id.activity_messaging_list, "field 'messageList'", ListView.class);
    target.writeMessageText = Utils.findRequiredViewAsType(source, R.id.write_message, "field 'writeMessageText'", EditText.class);
    target.bottomDivider = Utils.findRequiredView(source, R.id.bottom_divider, "field 'bottomDivider'");
    target.messagesBottomPanel = Utils.findRequiredViewAsType(source, R.id.messages_bottom_panel, "field 'messagesBottomPanel'", ViewGroup.class);
    target.emptyTextFrame = Utils.findRequiredViewAsType(source, R.id.empty_text_frame, "field 'emptyTextFrame'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    MessagingActivity target = this.target;
    // After the first unbind target is null, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolBar = null;
    target.messageList = null;
    target.writeMessageText = null;
    target.bottomDivider = null;
    target.messagesBottomPanel = null;
    target.emptyTextFrame = null;
  }
}
