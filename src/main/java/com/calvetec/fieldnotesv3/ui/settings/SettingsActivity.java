/*
 * Shows the settings screen tinted with a colour passed in the launching intent. It lists the
 * configuration name, app and Android versions and the signed-in email, and wires back, logout and
 * clear-files actions. All wiring happens in onCreate. Logout is refused while the entry store
 * still reports entries that are not uploaded. A recursive directory delete helper also lives
 * here.
 */
package com.calvetec.fieldnotesv3.ui.settings;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.config.Config;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.ui.base.BaseActivity;
import com.calvetec.fieldnotesv3.util.ColorHelper;
import com.calvetec.fieldnotesv3.util.LoginHelper;
import com.calvetec.fieldnotesv3.util.StorageHelper;
import com.calvetec.fieldnotesv3.widgets.IconTextView;
import com.calvetec.fieldnotesv3.widgets.RoundedTextButton;

import java.io.File;

public class SettingsActivity extends BaseActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    public static final String EXTRA_SETTINGS_PROJECT_COLOUR = "project_colour";

    ///////////////////////////////////
    // region Lifecycle
    ///////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Falls back to the app primary colour when the caller sends no colour extra. The darker
        // shade computed next becomes the pressed colour of both rounded buttons.
        final int projectColour = getIntent().getIntExtra(EXTRA_SETTINGS_PROJECT_COLOUR, ContextCompat.getColor(this, R.color.primary));
        final int darkerProjectColour = ColorHelper.makeDarkerColor(projectColour);

        IconTextView backButton = (IconTextView) findViewById(R.id.activity_settings_back_button);
        // The back action is attached to this wider click area rather than the icon itself, so
        // taps around the icon also go back.
        final ViewGroup backButtonClickArea = findViewById(R.id.activity_settings_back_button_click_area);

        RoundedTextButton logoutButton = (RoundedTextButton) findViewById(R.id.activity_settings_logout_button);
        logoutButton.setBackgroundPressedColor(projectColour, darkerProjectColour);

        RoundedTextButton clearOutOldFilesButton = (RoundedTextButton) findViewById(R.id.activity_settings_clear_out_old_files_button);
        clearOutOldFilesButton.setBackgroundPressedColor(projectColour, darkerProjectColour);

        final ImageView fieldNotesImage = findViewById(R.id.activity_settings_fieldnotes_image);
        ImageViewCompat.setImageTintList(fieldNotesImage, ColorStateList.valueOf(projectColour));

        TextView loggedInAsLabel = findViewById(R.id.activity_settings_logged_in_as_label);
        loggedInAsLabel.setTextColor(projectColour);

        TextView FieldNotesLabel = findViewById(R.id.version_information_field_notes_label);
        FieldNotesLabel.setTextColor(projectColour);

        TextView userEmailView = findViewById(R.id.activity_settings_user_email);

        backButton.setAllWithStateListDrawable(Color.WHITE, projectColour);

        final TextView configText = findViewById(R.id.version_information_configuration);
        final TextView fieldNotesLabel = findViewById(R.id.version_information_field_notes_label);
        final TextView androidLabel = findViewById(R.id.version_information_android_version_label);

        String configName = Config.getConfigName(this);
        // TextUtils.isEmpty treats both null and "" as empty, so a missing config name hides the
        // line with GONE and it takes no layout space.
        configText.setVisibility(TextUtils.isEmpty(configName) ? View.GONE : View.VISIBLE);
        configText.setText(configName);
        fieldNotesLabel.setText(getString(R.string.login_screen_field_notes_label) + " " +Config.sAppVersion);
        androidLabel.setText(getString(R.string.login_android) + " " + Build.VERSION.RELEASE);

        backButtonClickArea.setOnClickListener(v -> onBackPressed());
        logoutButton.setOnClickListener(v -> logOut());
        clearOutOldFilesButton.setOnClickListener(v -> {
            // The toast appears as soon as clearData returns, right after the tap.
            StorageHelper.clearData(this);
            Toast.makeText(this, R.string.deleting, Toast.LENGTH_SHORT).show();
        });

        userEmailView.setText(User.getInstance(this).getEmail());
    }

    /**
     * A null result and an empty array both count as nothing pending. Only then is the session
     * cleared and the screen finished. Otherwise the user stays here and sees the cannot-logout
     * toast.
     */
    private void logOut(){
        EntryDbAdapter uploadDbAdapter = new EntryDbAdapter();
        Entry[] entries = uploadDbAdapter.fetchNotUploaded();
        if(entries == null || entries.length == 0) {
            LoginHelper.logOut(this);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.cannot_logout), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes depth first: every child, recursing into subdirectories, is removed before the
     * directory itself, because File.delete does not remove a non-empty directory. A plain file
     * skips the loop and is deleted directly. A null dir, or a listing that returns null, is
     * tolerated without throwing.
     */
    private void deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if(children != null)
                for (int i = 0; i < children.length; i++) {
                    deleteDir(new File(dir, children[i]));
                }
        }
        if(dir != null) {
            dir.delete();
        }
    }
}
