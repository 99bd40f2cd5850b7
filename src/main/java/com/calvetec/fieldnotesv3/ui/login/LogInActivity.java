/*
 * Runs a two-step sign-in. In the first step the email is checked and sent to the server, and the
 * server's reply picks the keyboard for the password step. In the second step the password is
 * sent, the API key and push alias are stored on the shared User, push registration starts, and
 * the initial project and task data is downloaded before the project detail screen opens. nextStep
 * picks the step from the password container's visibility, and setView switches that visibility.
 * One progress dialog is shared through mProgress across the chained tasks. The activity listens
 * on the event bus only while resumed.
 */
package com.calvetec.fieldnotesv3.ui.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bugsnag.android.Bugsnag;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.config.Config;
import com.calvetec.fieldnotesv3.config.ServerConfiguration;
import com.calvetec.fieldnotesv3.db.Project;
import com.calvetec.fieldnotesv3.db.ProjectDbAdapter;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.event.EmailCompletedEvent;
import com.calvetec.fieldnotesv3.exception.FieldNotesConnectivityException;
import com.calvetec.fieldnotesv3.exception.FieldNotesExpiredException;
import com.calvetec.fieldnotesv3.messaging.BoxCarHelper;
import com.calvetec.fieldnotesv3.network.NetworkingModule;
import com.calvetec.fieldnotesv3.services.ApiManager;
import com.calvetec.fieldnotesv3.services.AssignedTaskManager;
import com.calvetec.fieldnotesv3.services.ProjectManager;
import com.calvetec.fieldnotesv3.services.SendPasswordResetService;
import com.calvetec.fieldnotesv3.ui.base.BaseActivity;
import com.calvetec.fieldnotesv3.ui.projectdetail.ProjectDetailActivity;
import com.calvetec.fieldnotesv3.util.EventBus;
import com.calvetec.fieldnotesv3.util.ProjectComparator;
import com.calvetec.fieldnotesv3.widgets.RoundedTextButton;
import com.squareup.otto.Subscribe;

import io.boxcar.push.BXCException;
import io.boxcar.push.Boxcar;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;

public class LogInActivity extends BaseActivity {

  private static final String STAGING_SPECIAL_TEXT = "staging";
  private static final String PRODUCTION_SPECIAL_TEXT = "production";

  @BindView(R.id.activity_log_in_email)
  EditText mEmailInput;
  @BindView(R.id.activity_log_in_password)
  EditText mPassword;
  @BindView(R.id.activity_log_in_button_login)
  RoundedTextButton mLoginButton;
  @BindView(R.id.version_information_configuration)
  TextView mConfigLabel;
  @BindView(R.id.activity_log_in_check_box)
  CheckBox mAgreeTermsCheckBox;
  @BindView(R.id.activity_log_in_switch_to_production_button)
  RoundedTextButton mSwitchToProduction;
  @BindView(R.id.activity_log_in_password_container)
  ViewGroup mPasswordContainer;
  @BindView(R.id.activity_log_in_button_reset_password)
  View mResetPasswordButton;
  @BindView(R.id.activity_log_in_button_reset_text)
  TextView mResetText;
  @BindView(R.id.activity_log_in_password_reset_progress_indicator)
  ProgressBar mPasswordResetProgress;
  @BindView(R.id.activity_log_in_button_change_email)
  RoundedTextButton mChangeEmailButton;
  @BindView(R.id.activity_log_in_terms_and_conditions_container)
  ViewGroup mTermsAndConditionsContainer;

  /**
   * Email the server accepted in step one. setupPasswordEntry sets it, the change-email button
   * clears it, and both the password reset and LogInTask read it instead of the input field.
   */
  private String mEmailAddress;
  /**
   * Each showProgress call replaces this reference, so dismissProgressDialog can only close the
   * most recently shown dialog.
   */
  private MaterialDialog mProgress;

  /**
   * One instance is handed to both ProjectManager and AssignedTaskManager during the initial
   * download.
   */
  private NetworkingModule networkingModule = new NetworkingModule();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_log_in);
    // Binding must follow setContentView so that the annotated view fields are filled before
    // addListeners touches them.
    ButterKnife.bind(this);

    addListeners();
  }

  private void addListeners() {
    final TextView termsLink = (TextView) findViewById(R.id.activity_log_in_terms_and_conditions_link);
    TextView version = (TextView) findViewById(R.id.version_information_field_notes_label);
    TextView androidText = (TextView) findViewById(R.id.version_information_android_version_label);
    TextView acceptTermsText = (TextView) findViewById(R.id.activity_log_in_agree_terms_and_conditions);

    mLoginButton.setBackgroundPressedColor(ContextCompat.getColor(this, R.color.primary),
            ContextCompat.getColor(this, R.color.primary_dark));
    mChangeEmailButton.setBackgroundPressedColor(ContextCompat.getColor(this, R.color.primary),
            ContextCompat.getColor(this, R.color.primary_dark));
    mSwitchToProduction.setBackgroundPressedColor(ContextCompat.getColor(this, R.color.primary),
            ContextCompat.getColor(this, R.color.primary_dark));

    // The change-email button's text is drawn with this icon font loaded from the app's assets.
    Typeface fontAwesome = Typeface.createFromAsset(getAssets(), "fonts/fontawesome.ttf");
    mChangeEmailButton.setTypeface(fontAwesome);

    version.setText(getString(R.string.login_screen_field_notes_label) + " " + Config.sAppVersion);
    androidText.setText(getString(R.string.login_android) + " " + android.os.Build.VERSION.RELEASE);

    // Tapping the terms sentence toggles the checkbox, so the label acts as part of the control.
    acceptTermsText.setOnClickListener(view -> mAgreeTermsCheckBox.setChecked(!mAgreeTermsCheckBox.isChecked()));

    // Enter in either field does what the login button does. Only ACTION_DOWN is handled, so one
    // key press advances once rather than on both down and up. Returning true consumes the key so
    // no newline reaches the field.
    View.OnKeyListener onEnterListener = (view, i, keyEvent) -> {
      if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
              i == KeyEvent.KEYCODE_ENTER) {
        nextStep();
        return true;
      }

      return false;
    };

    mEmailInput.setOnKeyListener(onEnterListener);
    mPassword.setOnKeyListener(onEnterListener);
    mLoginButton.setOnClickListener(v -> nextStep());

    // Switches back to the default servers and hides the indicator and this button; typed text is
    // kept.
    mSwitchToProduction.setOnClickListener(v -> {
      Toast.makeText(this, "Default configuration enabled", Toast.LENGTH_SHORT).show();
      Config.setDefaultServers(this);
      mConfigLabel.setVisibility(View.GONE);
      mSwitchToProduction.setVisibility(View.GONE);
    });

    mResetPasswordButton.setOnClickListener(view -> {
      // The reset mode is read back from the button's label. setupPasswordEntry sets the send-code
      // label only for the NUMERIC keyboard, so the case-insensitive comparison gives
      // automatic=true only after a NUMERIC reply.
      boolean automatic = mResetText.getText().toString().toLowerCase().equals(getString(R.string.send_code_button).toLowerCase());

      SendPasswordResetService.invoke(LogInActivity.this, mEmailAddress, automatic);
    });

    // Returns to step one. The email field is re-enabled with its old text, but the stored address
    // is cleared.
    mChangeEmailButton.setOnClickListener(view -> {
      mEmailAddress = "";
      setView(false);
    });

    // Shows the active configuration name at start-up whenever it is not the default.
    if (!Config.isDefaultServer(this)) {
      mConfigLabel.setText(Config.getConfigName(this));
      mConfigLabel.setVisibility(View.VISIBLE);
      mSwitchToProduction.setVisibility(View.VISIBLE);
    } else {
      mConfigLabel.setVisibility(View.GONE);
      mSwitchToProduction.setVisibility(View.GONE);
    }

    termsLink.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // The link's own displayed text is used as the URL to open.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsLink.getText().toString()));
        startActivity(browserIntent);
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Register and unregister are paired across resume and pause, so events posted while the
    // screen is paused never reach onEmailCompleted.
    EventBus.getInstance().register(this);
  }

  @Override
  protected void onPause() {
    EventBus.getInstance().unregister(this);
    super.onPause();
  }

  /**
   * The password container's visibility is the only record of the current step: hidden means email
   * entry, visible means password entry.
   */
  private void nextStep() {
    if (mPasswordContainer.getVisibility() != View.VISIBLE) {
      handleEmail();
    } else {
      handleLogin();
    }
  }

  /**
   * The checks run in order: terms accepted, then configuration name, then address pattern. So
   * even a server switch needs the terms box ticked. Any key of the configuration map is treated
   * as a switch, even one that would pass the email pattern.
   */
  private void handleEmail() {
    if (!mAgreeTermsCheckBox.isChecked()) {
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          if (dialog != null && !LogInActivity.this.isDestroyedOrFinishing()) {
            dialog.dismiss();
          }
        }
      };

      new AlertDialog.Builder(this)
              .setTitle(R.string.login_failed)
              .setMessage(R.string.please_accept_terms)
              .setPositiveButton(android.R.string.ok, listener)
              .show();

      return;
    }

    // Trimming lets surrounding spaces pass both the configuration lookup and the address pattern.
    String inputText = mEmailInput.getText().toString().trim();

    if (checkEmailMagicWord(inputText)) {
      // Clearing the field keeps the configuration name from being submitted as an email on the
      // next press.
      mEmailInput.setText("");
      return;
    }

    if (android.util.Patterns.EMAIL_ADDRESS.matcher(inputText).matches()) {
      // The dialog is shown before the task starts, and SubmitEmailTask.onPostExecute dismisses it
      // on every outcome.
      showProgress();
      new SubmitEmailTask(this, inputText).execute();
    } else {
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          if (dialog != null && !LogInActivity.this.isDestroyedOrFinishing()) {
            dialog.dismiss();
          }
        }
      };

      new AlertDialog.Builder(this)
              .setTitle(R.string.login_failed)
              .setMessage(R.string.please_enter_valid_email)
              .setPositiveButton(android.R.string.ok, listener)
              .show();
    }
  }

  /**
   * Asks the server which keyboard to use for this email. A null result means failure of any kind.
   * Because the class is static, it keeps an explicit activity reference.
   */
  private static class SubmitEmailTask extends AsyncTask<Void, Void, ApiManager.KeyboardType> {

    private LogInActivity mActivity;
    private String mEmail;
    /**
     * Set on the background thread and read in onPostExecute; AsyncTask makes writes from
     * doInBackground visible there.
     */
    private boolean mSuppressError;

    public SubmitEmailTask(LogInActivity activity, String email) {
      mActivity = activity;
      mEmail = email;
    }

    @Override
    protected ApiManager.KeyboardType doInBackground(Void... voids) {
      try {
        User user = User.getInstance(mActivity);
        // Any exception other than the expired one leaves the result null, which leads to the
        // connectivity dialog.
        return new ApiManager().loginEmail(user, mEmail);
      } catch (FieldNotesExpiredException e) {

        //We want to let the main thread know that we had this exception in order to suppress
        //the unnecessary popup
        mSuppressError = true;
      } catch (Exception e) {
        // Swallow errors.  We'll handle this in onPostExecute
      }

      return null;
    }

    @Override
    protected void onPostExecute(ApiManager.KeyboardType keyboard) {
      super.onPostExecute(keyboard);

      mActivity.dismissProgressDialog();

      if (keyboard != null) {
        // The view switches to the password step first because a GONE view cannot take focus, and
        // setupPasswordEntry then requests focus on the password field.
        mActivity.setView(true);
        mActivity.setupPasswordEntry(keyboard, mEmail);
      } else if (!mSuppressError && !mActivity.isDestroyedOrFinishing()) {
        Log.w("FieldNotes", "Failed to log in user " + mEmail);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (dialog != null && !mActivity.isDestroyedOrFinishing()) {
              dialog.dismiss();
            }
          }
        };

        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.login_failed)
                .setMessage(R.string.login_check_internet_connection)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
      }
    }
  }

  /**
   * Returns true when the trimmed input exactly matches a configuration key, with a case-sensitive
   * lookup. It then switches servers and updates the indicator: the key "default" hides the label
   * and switch button, and any other key shows them with the key as the label.
   */
  private boolean checkEmailMagicWord(String email) {
    final Map<String, ServerConfiguration> configsMap = ServerConfiguration.getConfigurations(this);

    if (configsMap.containsKey(email)) {
      Config.setServers(this, email, configsMap.get(email));
      Toast.makeText(this, email + " configuration enabled", Toast.LENGTH_SHORT).show();
      boolean isProduction = email.equals("default");
      mConfigLabel.setVisibility(isProduction ? View.GONE : View.VISIBLE);
      mConfigLabel.setText(email);
      mSwitchToProduction.setVisibility(isProduction ? View.GONE : View.VISIBLE);

      return true;
    } else {
      return false;
    }
  }

  private void handleLogin() {
    // Only the password comes from the screen; the email is the one stored when step one
    // succeeded.
    String passwordText = mPassword.getText().toString();

    // The task's constructor writes the credentials to the shared User and shows the progress
    // dialog before the background work starts.
    new LogInTask(mEmailAddress, passwordText.trim()).execute();
  }

  /**
   * true shows the password step: the password, change-email and reset controls appear, the terms
   * are hidden, the email field is locked, and the button reads as login. false reverses every one
   * of these.
   */
  private void setView(boolean passwordOnly) {
    mPasswordContainer.setVisibility(passwordOnly ? View.VISIBLE : View.GONE);
    mChangeEmailButton.setVisibility(passwordOnly ? View.VISIBLE : View.GONE);
    mTermsAndConditionsContainer.setVisibility(passwordOnly ? View.GONE : View.VISIBLE);

    mEmailInput.setEnabled(!passwordOnly);

    mResetPasswordButton.setVisibility(passwordOnly ? View.VISIBLE : View.GONE);

    mLoginButton.setText(passwordOnly ? R.string.login_screen_button : R.string.login_next);
  }

  /**
   * Maps the server's keyboard type to the password input type and to the reset button label. The
   * reset click handler later reads that label back to pick the reset mode.
   */
  private void setupPasswordEntry(ApiManager.KeyboardType keyboard, String email) {
    mEmailAddress = email;

    switch (keyboard) {
      case NUMERIC: {
        mPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mResetText.setText(R.string.send_code_button);
        break;
      }

      case ALPHANUMERIC: {
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        mResetText.setText(R.string.send_password_reset_button);
        break;
      }
    }

    // Force the keyboard to come up for the first text entry
    mPassword.requestFocus();

    // Posting defers the show call until after the focus request above has been handled on the UI
    // thread.
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(mPassword, 0);
      }
    });
  }

  private void showProgress() {
    // The dialog cannot be cancelled, so the user cannot dismiss it while login or download tasks
    // run.
    mProgress = new MaterialDialog.Builder(this)
            .title(R.string.please_wait)
            .content(R.string.logging_in)
            .progress(true, 0)
            .cancelable(false)
            .show();
  }

  private void dismissProgressDialog() {
    // Covers the case where showProgress never ran, and avoids dismissing on a finishing activity.
    if (mProgress != null && mProgress.isShowing() && !this.isDestroyedOrFinishing()) {
      mProgress.dismiss();
    }
  }

  /**
   * An inner class, so it reaches the activity's fields and dialogs directly. A null result means
   * failure, and the two flags pick which message, if any, is shown.
   */
  private class LogInTask extends AsyncTask<Void, Void, ApiManager.UserLoginInfo> {

    private User mUser;
    private boolean mSuppressError;
    private boolean mUnknownHost;

    public LogInTask(String emailAddress, String invitationCode) {
      // The User is obtained through getInstance, and logInUser reads the email and invitation
      // code set here.
      mUser = User.getInstance(getBaseContext());
      mUser.setEmail(emailAddress);
      mUser.setInvitationCode(invitationCode);
      LogInActivity.this.showProgress();
    }

    @Override
    protected ApiManager.UserLoginInfo doInBackground(Void... voids) {
      ApiManager.UserLoginInfo loginInfo = null;
      try {
        loginInfo = new ApiManager().logInUser(mUser);

        if (loginInfo != null) {
          // After a successful login the API key and push alias are saved on the User before push
          // registration starts.
          mUser.setApiKey(loginInfo.getApiKey());
          mUser.setPushParameters(loginInfo.getPushAlias());

          BoxCarHelper.startBXCPushFramework(LogInActivity.this);
          Boxcar.register(LogInActivity.this, loginInfo.getPushAlias());
        }
      } catch (BXCException e) {
        // The login itself succeeded; push registration failure is ignored
      } catch (FieldNotesExpiredException e) {
        //We want to let the main thread know that we had this exception in order to suppress
        //the rude popup
        mSuppressError = true;
      } catch (FieldNotesConnectivityException e) {
        // Only UnknownHostException selects the internet message. For example, a
        // FieldNotesConnectivityException leaves mUnknownHost false, so the user sees the
        // check-email-and-password message.
        mUnknownHost = false;
      } catch (UnknownHostException e) {
        mUnknownHost = true;
      }

      return loginInfo;
    }

    @Override
    protected void onPostExecute(ApiManager.UserLoginInfo loginInfo) {
      super.onPostExecute(loginInfo);

      // On success the progress dialog stays up; DownloadInitialDataTask dismisses it when the
      // download finishes.
      if (loginInfo != null) {
        // The error reports are tagged with the push alias as the user id and the email.
        Bugsnag.setUser(mUser.getPushAlias(), mUser.getEmail(), "");

        // Remember when we last registered
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LogInActivity.this).edit();
        // Stores the time of this registration in milliseconds since the epoch.
        editor.putLong("LAST_REGISTER", System.currentTimeMillis());
        editor.apply();

        new DownloadInitialDataTask().execute();
      } else {
        dismissProgressDialog();

        if (!mSuppressError && !LogInActivity.this.isDestroyedOrFinishing()) {
          Log.w("FieldNotes", "Failed to log in user " + mUser.getEmail());

          DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              if (dialog != null && !LogInActivity.this.isDestroyedOrFinishing()) {
                dialog.dismiss();
              }
            }
          };

          int errorMessageRes = mUnknownHost ? R.string.login_check_internet_connection : R.string.login_check_email_password;

          new AlertDialog.Builder(LogInActivity.this)
                  .setTitle(R.string.login_failed)
                  .setMessage(errorMessageRes)
                  .setPositiveButton(android.R.string.ok, listener)
                  .show();

          mEmailInput.requestFocus();
        }
      }
    }
  }

  /**
   * Downloads the projects and then the assigned tasks of the first project. Any exception yields
   * false, which shows the connectivity dialog.
   */
  private class DownloadInitialDataTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... voids) {
      try {
        ProjectManager projectDownload = new ProjectManager(getBaseContext(), networkingModule);
        boolean success = projectDownload.downloadAndCreate();

        if (success) {
          ProjectDbAdapter adapter = new ProjectDbAdapter();
          // The database order is followed by a second sort with ProjectComparator, and the first
          // element after that sort decides whose tasks are fetched.
          Project[] projects = adapter.fetchAll("", "project_position ASC, project_id DESC");

          // With no projects, success keeps the project download's result, so login completes
          // without fetching any tasks.
          if (projects.length > 0) {
            Arrays.sort(projects, new ProjectComparator());
            Project firstProject = projects[0];

            AssignedTaskManager assignedTaskManager = new AssignedTaskManager(LogInActivity.this, networkingModule);
            success = assignedTaskManager.downloadAndCreate(firstProject.getId());
          }
        }

        return success;
      } catch (Exception e) {
        return false;
      }
    }

    @Override
    protected void onPostExecute(Boolean success) {
      dismissProgressDialog();

      if (success) {
        // Finishing before starting the next screen takes the login screen out of the back stack,
        // so Back from project detail does not return here.
        finish();
        startActivity(new Intent(LogInActivity.this, ProjectDetailActivity.class));
      } else {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (dialog != null && !isDestroyedOrFinishing()) {
              dialog.dismiss();
            }
          }
        };

        new AlertDialog.Builder(LogInActivity.this)
                .setTitle(R.string.login_failed)
                .setMessage(R.string.login_check_internet_connection)
                .setPositiveButton(android.R.string.ok, listener)
                .show();

        mEmailInput.requestFocus();
      }
    }
  }

  /**
   * Otto calls subscribers on the posting thread, so the view change is moved to the UI thread.
   */
  @Subscribe
  public void onEmailCompleted(EmailCompletedEvent e) {
    runOnUiThread(() -> mPasswordResetProgress.setVisibility(View.GONE));
  }

}
