/*
 * Abstract screen for creating or viewing one entry of a project, coloured with the project's
 * signature colour and tracking location through its base class. Subclasses supply the icon, build
 * and save new entries, and may switch into existing-item mode, which shows the text read-only
 * with Edit and Delete buttons. Save in the menu either builds and saves a new entry, broadcasts
 * NEW_UPLOAD with its id and finishes, or runs EditEntryTask for an existing entry; that task's
 * callback then returns the screen to read-only. A broadcast receiver reloads the entry when its
 * upload state changes, and Delete is hidden once the upload is complete.
 */
package com.calvetec.fieldnotesv3.ui.entry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvetec.fieldnotesv3.DeleteEntryTask;
import com.calvetec.fieldnotesv3.EditEntryTask;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.db.Project;
import com.calvetec.fieldnotesv3.ui.base.TrackLocationActivity;
import com.calvetec.fieldnotesv3.util.ColorHelper;
import com.calvetec.fieldnotesv3.util.ProjectImageRetriever;
import com.calvetec.fieldnotesv3.widgets.IconTextView;
import com.calvetec.fieldnotesv3.widgets.RoundedTextButton;

import java.io.File;

public abstract class AddEntryActivity extends TrackLocationActivity
        implements EditEntryTask.EntryEditCompleteListener {

    @BindView(R.id.activity_add_entry_icon)
    IconTextView mIcon;

    @BindView(R.id.activity_add_entry_text)
    EditText mTextEntry;

    @BindView(R.id.activity_add_entry_static_text)
    TextView mStaticText;

    @BindView(R.id.activity_add_entry_description_heading)
    TextView mDescriptionHeading;

    @BindView(R.id.activity_add_entry_missing_image_icon)
    IconTextView mMissingImageIcon;

    @BindView(R.id.activity_add_entry_edit_button)
    RoundedTextButton mEditButton;

    @BindView(R.id.activity_add_entry_delete_button)
    RoundedTextButton mDeleteButton;

    @BindView(R.id.toolbar)
    Toolbar mToolBar;

    @BindView(R.id.activity_add_entry_play_button)
    ViewGroup mPlayButton;

    @BindView(R.id.activity_add_entry_image_container)
    View mediaContainerView;

    /**
     * Entry being shown; while it is null, the delete-state check and the upload-state reload do
     * nothing.
     */
    protected Entry mEntry = null;

    /**
     * Read from the "taskId" extra in onCreate; reads 0 when the extra is absent.
     */
    protected int mTaskId;

    protected int mId;

    /**
     * From the "isreadonly" extra, false by default; when true, setExistingItemMode leaves Edit
     * and Delete hidden.
     */
    private boolean mIsReadOnly;

    /**
     * Null until onCreateOptionsMenu runs, yet the Edit click and onEntryEditComplete both use it.
     */
    private MenuItem mSaveMenuItem;


    /**
     * Decides what Save does (edit the existing entry or create a new one) and whether Save starts
     * out hidden.
     */
    private boolean mExistingItemMode;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_entry);
        // Binding has to follow setContentView, because the views are looked up in the window's
        // content.
        ButterKnife.bind(this);
        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The "Project" Parcelable extra is required; without it, the colour calls below fail on
        // null.
        Project project = getIntent().getParcelableExtra("Project");

        mToolBar.setBackground(new ColorDrawable(project.getSignatureColor()));
        mEditButton.setBackgroundPressedColor(project.getSignatureColor(), ColorHelper.makeDarkerColor(project.getSignatureColor()));
        mDeleteButton.setBackgroundPressedColor(project.getSignatureColor(), ColorHelper.makeDarkerColor(project.getSignatureColor()));

        // Edit swaps the static text for the editable field, shows Save, hides both buttons and
        // opens the keyboard on the field.
        mEditButton.setOnClickListener(clickedView -> {
            mSaveMenuItem.setVisible(true);
            mEditButton.setVisibility(View.GONE);
            mDeleteButton.setVisibility(View.GONE);
            mTextEntry.setVisibility(View.VISIBLE);
            mStaticText.setVisibility(View.GONE);
            mTextEntry.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mTextEntry, 0);
        });

        mDeleteButton.setOnClickListener(clickedView -> new AlertDialog.Builder(AddEntryActivity.this)
                .setTitle(R.string.delete_confirm_title)
                .setMessage(R.string.delete_confirm_message)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    dialog.dismiss();
                    // Runs only after the user confirms with Yes; the dialog is dismissed first.
                    new DeleteEntryTask(this).execute(mEntry);
                })
                .setNegativeButton(R.string.no, null)
                .create().show());

        setIcon();
        // setBackgroundTintList on a view is only available from API 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mTextEntry.setBackgroundTintList(ColorStateList.valueOf(project.getSignatureColor()));
        }
        // getExtras() must not be null here; missing int extras read as 0.
        mTaskId = getIntent().getExtras().getInt("taskId");
        mId = getIntent().getExtras().getInt("id");
        mIsReadOnly = getIntent().getExtras().getBoolean("isreadonly", false);

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.WHITE));

        drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.WHITE));

        ImageView background = findViewById(R.id.activity_add_entry_background);
        // The background shows a blurred, cached copy of the project image.
        ProjectImageRetriever.getInstance(this).setBlurImageFromCache(project.getImageUrl(), background);

        // Stays registered for the whole activity lifetime; onDestroy unregisters it.
        registerReceiver(uploadStateReceiver, new IntentFilter("com.calvetec.fieldnotes.UPLOAD_STATE_CHANGED_ACTION"));
    }

    // Reloads the shown entry when its upload state changes
    private BroadcastReceiver uploadStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A missing extra gives 0, which only matches an entry whose id is 0.
            int entryId = intent.getIntExtra("entryId", 0);
            if (mEntry != null && mEntry.getId() == entryId) {
                // Reloading from the database picks up the new upload state before the Delete
                // button is re-checked.
                mEntry = new EntryDbAdapter().fetchById(entryId);
                setDeleteButtonState();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(uploadStateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setDeleteButtonState();
    }

    /**
     * Only ever hides Delete; showing it is left to setExistingItemMode and onEntryEditComplete.
     */
    private void setDeleteButtonState() {
        if(mEntry != null) {
            if(mEntry.isUploadComplete()){
                mDeleteButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For subclasses showing a saved entry, after onCreate has bound the views; it also keeps the
     * keyboard hidden when the window opens.
     */
    protected void setExistingItemMode() {
        mExistingItemMode = true;
        mDescriptionHeading.setVisibility(View.GONE);
        mTextEntry.setVisibility(View.GONE);
        mStaticText.setVisibility(View.VISIBLE);
        if (!mIsReadOnly) {
            mDeleteButton.setVisibility(View.VISIBLE);
            mEditButton.setVisibility(View.VISIBLE);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void doneButtonClicked(){
        if (mExistingItemMode) {
            // Existing entries get the untrimmed text; the task reports back through
            // onEntryEditComplete.
            new EditEntryTask(this, this, mTextEntry.getText()
                    .toString()).execute(mEntry);
        } else {
            // Whitespace counts as empty: with requiresText true, a description of "  " shows the
            // toast and the screen stays open.
            if (requiresText() && mTextEntry.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, R.string.text_required, Toast.LENGTH_SHORT).show();
                return;
            }
            // The broadcast carries entry.getId() as it reads after saveEntry has returned.
            Entry entry = buildEntry(mTextEntry.getText().toString().trim());
            saveEntry(entry);
            Intent intent = new Intent("com.calvetec.fieldnotes.NEW_UPLOAD");
            intent.putExtra("entryId", entry.getId());
            sendBroadcast(intent);
            finish();
        }
    }

    /**
     * Gets the trimmed description; called only for new entries.
     */
    protected abstract Entry buildEntry(String description);

    protected abstract void setIcon();

    /**
     * Fills both views, so the editable and read-only modes show the same text.
     */
    protected void setContentFromEntry(Entry entry) {
        mTextEntry.setText(entry.getDescription());
        mStaticText.setText(entry.getDescription());
    }

    @Override
    public void onEntryEditComplete() {
        // Returns to the read-only view showing the trimmed text, and hides Save again. Delete
        // stays hidden for an entry whose upload is complete.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context
                .INPUT_METHOD_SERVICE);
        // Uses the field's window token, taken while the field is still visible.
        imm.hideSoftInputFromWindow(mTextEntry.getWindowToken(), 0);
        mStaticText.setText(mTextEntry.getText().toString().trim());
        mTextEntry.setVisibility(View.GONE);
        mStaticText.setVisibility(View.VISIBLE);
        mSaveMenuItem.setVisible(false);
        mEditButton.setVisibility(View.VISIBLE);
        mDeleteButton.setVisibility(View.VISIBLE);
        setDeleteButtonState();

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_add_entry, menu);
        configureSaveButton(menu);
        return true;
    }

    protected void configureSaveButton(final Menu menu) {
        // Subclasses that override this must still assign mSaveMenuItem, because the Edit click
        // and onEntryEditComplete use it.
        mSaveMenuItem = menu.findItem(R.id.menu_save);
        if (mExistingItemMode) {
            mSaveMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.menu_save:
                doneButtonClicked();
                return true;
            case android.R.id.home:
                // The Up arrow goes through onBackPressed, so it gets the same exit confirmation.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected abstract void saveEntry(Entry entry);

    protected boolean isLocalFile(String thumbUrl){
        return (thumbUrl != null && !thumbUrl.startsWith("http"));
    }

    protected void addFileStreamToIntent(final Intent intent, final File audioFile) {
        // The authority is the package name plus ".provider", which has to match a FileProvider
        // declared for the app; the content URI goes into EXTRA_STREAM.
        final Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", audioFile);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
    }

    /**
     * Subclasses return false to leave without the confirmation dialog.
     */
    protected boolean shouldConfirmOnExit() {
        return true;
    }

    /**
     * Subclasses return false to allow saving a new entry with an empty description.
     */
    public boolean requiresText() {
        return true;
    }

    @Override
    public void onBackPressed() {
        if(shouldConfirmOnExit()) {
            // Delete leaves through BaseActivity's onBackPressed, which still drops the press if
            // state was saved; Cancel keeps the screen open.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.delete_confirm_message)
                    .setPositiveButton(R.string.delete, (dialog, which) -> super.onBackPressed())
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        } else {
            super.onBackPressed();
        }
    }
}
