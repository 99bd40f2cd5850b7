/*
 * Lists entries that are uploading or pending, lets the user pause or resume all uploads, and
 * opens an entry's editor when its tile is tapped. onCreate binds views and applies styling.
 * onResume rebuilds the adapter from the database each time and registers a receiver for
 * upload-state broadcasts; onPause unregisters it under the same project check. The receiver
 * patches or removes single tiles and switches between the empty and list views. The paused flag
 * is stored in Settings and read by both configureUI and the pause/resume handler.
 */
package com.calvetec.fieldnotesv3.uploads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.db.AssignedTaskDbAdapter;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.db.Project;
import com.calvetec.fieldnotesv3.services.MediaUploader;
import com.calvetec.fieldnotesv3.ui.base.BaseActivity;
import com.calvetec.fieldnotesv3.ui.entry.ModifyAudioActivity;
import com.calvetec.fieldnotesv3.ui.entry.ModifyMediaActivity;
import com.calvetec.fieldnotesv3.ui.entry.ModifyTextActivity;
import com.calvetec.fieldnotesv3.ui.entry.ModifyVideoActivity;
import com.calvetec.fieldnotesv3.util.ColorHelper;
import com.calvetec.fieldnotesv3.util.ProjectHelper;
import com.calvetec.fieldnotesv3.util.Settings;
import com.calvetec.fieldnotesv3.widgets.RoundedTextButton;

public class UploadsActivity extends BaseActivity implements UploadsAdapter.ItemClickedListener  {
    /**
     * Indices of the ViewFlipper children; they must match the child order in the layout.
     */
    private static final int VIEW_EMPTY                 = 0;
    private static final int VIEW_CONTENT               = 1;

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.pause_resume_button) RoundedTextButton pauseResumeButton;
    @BindView(R.id.content_view_flipper) ViewFlipper contentViewFlipper;
    @BindView(R.id.uploads_list) RecyclerView uploadsList;

    private UploadsAdapter adapter;
    private EntryDbAdapter entryDbAdapter;
    /**
     * Read from the "Project" intent extra. When it is null, no receiver is registered, no colour
     * styling is applied and the empty view is shown.
     */
    private Project project;


    ///////////////////////////////////
    // region Lifecycle
    ///////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploads);
        ButterKnife.bind(this);

        project = getIntent().getParcelableExtra("Project");
        entryDbAdapter = new EntryDbAdapter();
        // Adds a margin_medium gap below every tile through the decoration class defined below.
        uploadsList.addItemDecoration(new VerticalSpaceItemDecoration(getResources().getDimensionPixelOffset(R.dimen.margin_medium)));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.uploads_button_and_title);

        RecyclerView.ItemAnimator itemAnimator = uploadsList.getItemAnimator();
        // Turning off change animations makes each notifyItemChanged from a progress broadcast
        // redraw the tile in place instead of cross-fading it.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(false);
        }

        configureUI();
    }

    public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {
        private final int verticalSpaceHeight;

        public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
            this.verticalSpaceHeight = verticalSpaceHeight;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the bottom offset is set. With three tiles, each one, including the last, gets
            // the same gap beneath it and none above.
            outRect.bottom = verticalSpaceHeight;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(project != null) {
            // The list is queried afresh on every resume, so changes made while another screen was
            // open show up here.
            Entry[] activeEntries = entryDbAdapter.fetchUploadingOrPendingAscending();
            adapter = new UploadsAdapter(activeEntries, project.getSignatureColor(), this);
            uploadsList.setAdapter(adapter);
            showOrHideEmptyState(activeEntries.length == 0);

            // Registered only after the adapter is in place, so incoming broadcasts patch the
            // current list. onPause must unregister under the same null check, because
            // unregistering a receiver that was never registered throws IllegalArgumentException.
            registerReceiver(uploadStateReceiver, new IntentFilter("com.calvetec.fieldnotes.UPLOAD_STATE_CHANGED_ACTION"));
        } else {
            Entry[] activeEntries = new Entry[0];
            adapter = new UploadsAdapter(activeEntries, R.color.primary, this);
            showOrHideEmptyState(true);
        }
    }

    @Override
    protected void onPause() {
        // the receiver is only registered when a project is set
        if (project != null) {
            unregisterReceiver(uploadStateReceiver);
        }
        super.onPause();
    }

    private void showOrHideEmptyState(boolean shouldShowEmptyView) {
        // true selects child 0 (empty view); false selects child 1 (list).
        contentViewFlipper.setDisplayedChild(shouldShowEmptyView ? VIEW_EMPTY : VIEW_CONTENT);
    }

    ////////////////
    // region UI
    ////////////////

    private void configureUI() {
        if (project != null) {
            pauseResumeButton.setBackgroundPressedColor(project.getSignatureColor(), ColorHelper.makeDarkerColor(project.getSignatureColor()));
            toolbar.setBackground(new ColorDrawable(project.getSignatureColor()));
        }

        // The label follows the stored flag: when paused the button offers to upload now,
        // otherwise it offers to pause.
        boolean uploadsPaused = Settings.getPausedUploadState(this);

        if (uploadsPaused) {
            pauseResumeButton.setText(R.string.upload_now_button);
        } else {
            pauseResumeButton.setText(R.string.pause_uploads_button);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    ////////////////
    // region Button Press Listeners
    ////////////////

    @OnClick(R.id.pause_resume_button)
    public void onPauseResumeClicked() {
        // Toggles the stored paused flag. On resume it clears the flag and requests an upload for
        // every not-uploaded entry under the current project id. On pause it sets the flag, pauses
        // each active entry, broadcasts "downloadsPaused" and redraws the list.
        int projectId = ProjectHelper.getCurrentProjectId(this);
        boolean uploadsPaused = Settings.getPausedUploadState(this);

        if (uploadsPaused) {
            Settings.setPausedUploadState(this, false);

            Entry[] entries = entryDbAdapter.fetchNotUploaded();
            for(Entry entry: entries) {
                MediaUploader.requestUpload(this, entry, projectId, false);
            }

            pauseResumeButton.setText(R.string.pause_uploads_button);
        } else {
            Settings.setPausedUploadState(this, true);

            Entry[] entries = entryDbAdapter.fetchUploadingOrPendingAscending();
            for(Entry entry : entries) {
                MediaUploader.pauseUpload(entry);
            }
            sendBroadcast(new Intent("downloadsPaused"));

            // The list is reset to the entries that were active when pause was pressed and then
            // fully redrawn.
            adapter.setEntries(entries);
            pauseResumeButton.setText(R.string.upload_now_button);
        }
    }

    ////////////////
    // region Item Clicked
    ////////////////

    @Override
    public void onItemClicked(Entry entry) {
        Class activityClass = null;
        // The media type picks the editor screen. Each editor receives the row id, task id,
        // project and an IsExisting flag.
        switch (entry.getMediaType()) {
            case Entry.TEXT:
                activityClass = ModifyTextActivity.class;
                break;
            case Entry.IMAGE:
                activityClass = ModifyMediaActivity.class;
                break;
            case Entry.VIDEO:
                activityClass = ModifyVideoActivity.class;
                break;
            case Entry.AUDIO:
                activityClass = ModifyAudioActivity.class;
                break;
        }

        Intent intent = new Intent(this, activityClass);
        intent.putExtra("id", entry.getId());
        intent.putExtra("taskId", entry.getAssignedTaskId());
        intent.putExtra("Project", project);
        intent.putExtra("IsExisting", true);
        AssignedTaskDbAdapter assignedTaskDbAdapter = new AssignedTaskDbAdapter();
        // The entry is marked read-only only when its entry id, which is separate from the row id
        // passed as "id", appears in its assigned task's read-only id list.
        if(assignedTaskDbAdapter.fetchById(entry.getAssignedTaskId()).getReadOnlyIds().contains(entry.getEntryId())) {
            intent.putExtra("isreadonly", true);
        }
        startActivity(intent);
    }

    ////////////////
    // region Receivers
    ////////////////

    private long lastUpdateTime = 0;
    /**
     * Broadcasts without an entryId default to -1 and are ignored. A state of 101 or above removes
     * the tile; any lower state, or a missing state (-1), refreshes it. For example, entryState
     * 101 removes the tile and 50 redraws it with the row just reloaded from the database.
     */
    private BroadcastReceiver uploadStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("FieldNotes", "received activity progress=");
            long current = System.currentTimeMillis();
            intent.getBooleanExtra("forceupdate", false);

            int entryId = intent.getIntExtra("entryId", -1);
            int newState = intent.getIntExtra("entryState", -1);

            if (entryId < 0)
                return;

            lastUpdateTime = current;
            Entry[] activeEntries = entryDbAdapter.fetchUploadingOrPendingAscending();

            // update the uploading tile
            Entry entry = entryDbAdapter.fetchById(entryId);
            // If the row no longer exists in the database, the tile is left untouched.
            if (entry != null) {
                if (newState >= 101) {
                    adapter.removeEntry(entry);
                } else {
                    adapter.updateEntry(entry);
                }
            }


            // Emptiness comes from the database query made when the broadcast arrived, not from
            // the adapter's current item count.
            showOrHideEmptyState(activeEntries.length == 0);
        }
    };

    // endregion Receivers
}
