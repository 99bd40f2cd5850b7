/*
 * Fills the activity's annotated view fields and clears them again. The constructor looks up each
 * id under the source view and casts it to its field's type, failing if the view is missing.
 * unbind nulls every field, and the same binding can be unbound only once.
 */
package com.calvetec.fieldnotesv3.ui.login;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.widgets.RoundedTextButton;

public class LogInActivity_ViewBinding implements Unbinder {
  private LogInActivity target;

  @UiThread
  public LogInActivity_ViewBinding(LogInActivity target) {
    // The window's decor view is the root, so lookups cover the whole layout set by
    // setContentView, which must have run first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LogInActivity_ViewBinding(LogInActivity target, View source) {
    this.target = target;

    // A required lookup throws when the view is absent or of another type, and the message names
    // the field.
    target.mEmailInput = Utils.findRequiredViewAsType(source, R.id.activity_log_in_email, "field 'mEmailInput'", EditText.class);
    target.mPassword = Utils.findRequiredViewAsType(source, R.id.activity_log_in_password, "field 'mPassword'", EditText.class);
    target.mLoginButton = Utils.findRequiredViewAsType(source, R.id.activity_log_in_button_login, "field 'mLoginButton'", RoundedTextButton.class);
    target.mConfigLabel = Utils.findRequiredViewAsType(source, R.id.version_information_configuration, "field 'mConfigLabel'", TextView.class);
    target.mAgreeTermsCheckBox = Utils.findRequiredViewAsType(source, R.id.activity_log_in_check_box, "field 'mAgreeTermsCheckBox'", CheckBox.class);
    target.mSwitchToProduction = Utils.findRequiredViewAsType(source, R.id.activity_log_in_switch_to_production_button, "field 'mSwitchToProduction'", RoundedTextButton.class);
    target.mPasswordContainer = Utils.findRequiredViewAsType(source, R.id.activity_log_in_password_container, "field 'mPasswordContainer'", ViewGroup.class);
    // This field is a plain View, so no type check is made.
    target.mResetPasswordButton = Utils.findRequiredView(source, R.id.activity_log_in_button_reset_password, "field 'mResetPasswordButton'");
    target.mResetText = Utils.findRequiredViewAsType(source, R.id.activity_log_in_button_reset_text, "field 'mResetText'", TextView.class);
    target.mPasswordResetProgress = Utils.findRequiredViewAsType(source, R.id.activity_log_in_password_reset_progress_indicator, "field 'mPasswordResetProgress'", ProgressBar.class);
    target.mChangeEmailButton = Utils.findRequiredViewAsType(source, R.id.activity_log_in_button_change_email, "field 'mChangeEmailButton'", RoundedTextButton.class);
    target.mTermsAndConditionsContainer = Utils.findRequiredViewAsType(source, R.id.activity_log_in_terms_and_conditions_container, "field 'mTermsAndConditionsContainer'", ViewGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LogInActivity target = this.target;
    // The target is cleared before the fields are, so a second unbind finds null and throws
    // instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmailInput = null;
    target.mPassword = null;
    target.mLoginButton = null;
    target.mConfigLabel = null;
    target.mAgreeTermsCheckBox = null;
    target.mSwitchToProduction = null;
    target.mPasswordContainer = null;
    target.mResetPasswordButton = null;
    target.mResetText = null;
    target.mPasswordResetProgress = null;
    target.mChangeEmailButton = null;
    target.mTermsAndConditionsContainer = null;
  }
}
