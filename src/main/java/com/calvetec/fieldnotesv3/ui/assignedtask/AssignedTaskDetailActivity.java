/*
 * Shows one assigned task of a project as a scrolling list of its entries, framed by a
 * project-coloured header and a footer holding a mark-as-finished button, and lets the user add
 * text, photo, video or audio entries through up to four configurable buttons. onCreate loads the
 * task from the taskId extra and builds the header, footer and buttons. onResume opens or
 * requeries the shared entry cursor, creates the adapter once, and registers the upload-state
 * receiver and event bus subscription that onPause removes again. Media buttons pass storage and
 * permission checks before starting a capture or picker, and onActivityResult turns the returned
 * media into a URI for an add-entry screen. Broadcasts and bus events requery or swap the cursor,
 * and MarkAsFinishedTask reports completion to the server off the UI thread and saves it locally.
 */
package com.calvetec.fieldnotesv3.ui.assignedtask;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.db.AssignedTask;
import com.calvetec.fieldnotesv3.db.AssignedTaskDbAdapter;
import com.calvetec.fieldnotesv3.db.AssignedTaskEntryAdapter;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.db.Project;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.event.EmailCompletedEvent;
import com.calvetec.fieldnotesv3.event.NewEntryAvailableEvent;
import com.calvetec.fieldnotesv3.graphics.ImageRetriever;
import com.calvetec.fieldnotesv3.interfaces.MediaButtonPressHandler;
import com.calvetec.fieldnotesv3.messaging.NewMessageAvailableEvent;
import com.calvetec.fieldnotesv3.network.NetworkingModule;
import com.calvetec.fieldnotesv3.services.AssignedTaskManager;
import com.calvetec.fieldnotesv3.services.RefreshProjectsAndAssignedTaskService;
import com.calvetec.fieldnotesv3.ui.audiorecording.AudioRecordingActivity;
import com.calvetec.fieldnotesv3.ui.base.BaseActivity;
import com.calvetec.fieldnotesv3.ui.entry.AddMediaActivity;
import com.calvetec.fieldnotesv3.ui.entry.AddTextActivity;
import com.calvetec.fieldnotesv3.ui.entry.AddVideoActivity;
import com.calvetec.fieldnotesv3.ui.entry.ModifyAudioActivity;
import com.calvetec.fieldnotesv3.ui.entry.ModifyMediaActivity;
import com.calvetec.fieldnotesv3.ui.entry.ModifyTextActivity;
import com.calvetec.fieldnotesv3.ui.entry.ModifyVideoActivity;
import com.calvetec.fieldnotesv3.ui.messaging.MessagingActivity;
import com.calvetec.fieldnotesv3.util.ColorHelper;
import com.calvetec.fieldnotesv3.util.Constants;
import com.calvetec.fieldnotesv3.util.DiskUtils;
import com.calvetec.fieldnotesv3.util.EventBus;
import com.calvetec.fieldnotesv3.util.LoginHelper;
import com.calvetec.fieldnotesv3.util.ProjectHelper;
import com.calvetec.fieldnotesv3.util.ProjectImageRetriever;
import com.calvetec.fieldnotesv3.util.Settings;
import com.calvetec.fieldnotesv3.util.StorageHelper;
import com.calvetec.fieldnotesv3.videocamera.VideoCaptureActivity;
import com.calvetec.fieldnotesv3.widgets.HeadingImage;
import com.calvetec.fieldnotesv3.widgets.IconTextView;
import com.calvetec.fieldnotesv3.widgets.RoundedTextButton;
import com.squareup.otto.Subscribe;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.io.IOException;

import retrofit2.Response;

public class AssignedTaskDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener, MediaButtonPressHandler {
    /**
     * Loaded once in onCreate from the local database; onResume, the receivers and
     * MarkAsFinishedTask all read and change this same instance, so completed entry ids and the
     * completion flag persist across resumes.
     */
    private AssignedTask mAssignedTask;
    private Project mProject;
    private ListView mList;
    /**
     * Entry cursor for this task, created on the first onResume and then requeried in place, or
     * replaced whole by onNewEntryAvailable; onItemClick and the receivers read its row count.
     */
    private Cursor mCursor;
    private AssignedTaskEntryAdapter mAdapter;
    /**
     * Time in milliseconds of the last upload-state refresh; starting at zero makes the first
     * broadcast always pass the one-second throttle.
     */
    private long mLastUpdateTime = 0;
    private RoundedTextButton mMarkAsFinishedButton;
    private TextView mMarkAsFinishedInfo;
    /**
     * Horizontal travel in pixels a touch must exceed before dispatchTouchEvent treats it as a
     * swipe back to the project.
     */
    private int mMinSwipeDistanceBackToProject;
    /**
     * Touch-down coordinates saved by dispatchTouchEvent and compared against the touch-up
     * position.
     */
    private float mOldX;
    private float mOldY;
    private ViewGroup mNewMessageButtonClickArea;
    private HeadingImage mHeadingImage;
    private TextView mFinishTaskRefreshIcon;

    private NetworkingModule networkingModule = new NetworkingModule();

    private EntryDbAdapter mEntryDbAdapter = new EntryDbAdapter();

    /**
     * Free-space limits in megabytes checked by checkStorage before a capture; video needs four
     * times the room of a photo or audio recording.
     */
    private static final int FREE_SPACE_WARNING_THRESHOLD_PHOTO_MEGABYTES = 250;
    private static final int FREE_SPACE_WARNING_THRESHOLD_VIDEO_MEGABYTES = 1000;
    private static final int FREE_SPACE_WARNING_THRESHOLD_AUDIO_MEGABYTES = 250;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assigned_task_detail);

        // The project arrives as a parcelable extra and is used unchecked from here on for
        // colours, images and the extras passed to every child screen.
        mProject = getIntent().getParcelableExtra("Project");
        ProjectImageRetriever  imageRetriever = ProjectImageRetriever.getInstance(this);
        int assignedTaskId = getIntent().getExtras().getInt("taskId");
        // A missing task ends the screen with a toast before any view or receiver is set up.
        mAssignedTask = new AssignedTaskDbAdapter().fetchById(assignedTaskId);

        if (mAssignedTask == null) {
            Toast.makeText(this, getString(R.string.task_not_available), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Built only to report that the task was viewed, further down in onCreate.
        AssignedTaskManager assignedTaskManager = new AssignedTaskManager(this, networkingModule);

        mList = (ListView) findViewById(R.id.activity_assigned_task_detail_item_list);
        mList.setOnItemClickListener(this);

        IconTextView backButton = (IconTextView) findViewById(R.id.activity_assigned_task_detail_back_button);
        backButton.setAllWithStateListDrawable(Color.WHITE, mProject.getSignatureColor());

        IconTextView newMessageButton = (IconTextView) findViewById(R.id.activity_assigned_task_detail_new_message_button);
        newMessageButton.setAllWithStateListDrawable(Color.WHITE, mProject.getSignatureColor());

        ViewGroup backButtonClickArea = (ViewGroup) findViewById(R.id.activity_assigned_task_detail_back_button_click_area);
        backButtonClickArea.setOnClickListener(view -> onBackPressed());

        mNewMessageButtonClickArea = (ViewGroup) findViewById(R.id.activity_assigned_task_detail_new_message_button_click_area);
        // Clearing the unread flag here changes only the in-memory task before the messaging
        // screen opens for the same task and project.
        mNewMessageButtonClickArea.setOnClickListener(view -> {
            mAssignedTask.setUnreadMessages(false);
            Intent messagingIntent = new Intent(AssignedTaskDetailActivity.this, MessagingActivity.class);
            messagingIntent.putExtra("taskId", mAssignedTask.getId());
            messagingIntent.putExtra("Project", mProject);
            startActivity(messagingIntent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        });


        // The header and footer are inflated without a parent and attached to the list, so they
        // scroll with the entries instead of staying fixed.
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = vi.inflate(R.layout.project_task_list_header, null, false);

        ViewGroup imageView = (ViewGroup) header.findViewById(R.id.project_task_list_main_content_frame);
        mHeadingImage = (HeadingImage) imageView.findViewById(R.id.project_task_list_header_image);
        ImageView logoImage = (ImageView) imageView.findViewById(R.id.project_task_list_header_logo);
        TextView brandNameView = (TextView) imageView.findViewById(R.id.project_task_list_header_brand_name);
        brandNameView.setText(mProject.getBrandName());
        LinearLayout backArea = (LinearLayout) header.findViewById(R.id.project_task_list_header_logo_layout);
        Display display = getWindowManager().getDefaultDisplay();
        // The logo area is sized from the screen width at a four-to-three ratio; on a display 1080
        // pixels wide it gets a height of 1080 * 3 / 4 = 810 pixels.
        backArea.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, display.getWidth() * 3 / 4));
        imageView.setBackgroundColor(mProject.getSignatureColor());

        // Added as a non-selectable header, so it occupies list position 0 and onItemClick never
        // receives it as an entry.
        mList.addHeaderView(header, null, false);

        View footer = vi.inflate(R.layout.assigned_task_detail_list_footer, null, false);
        mMarkAsFinishedButton = (RoundedTextButton) footer.findViewById(R.id.assigned_task_detail_list_footer_mark_finished_button);
        mMarkAsFinishedButton.setBackgroundPressedColor(
                mProject.getSignatureColor(),
                ColorHelper.makeDarkerColor(mProject.getSignatureColor())
        );

        // Added as a non-selectable footer; it is the last list item, which the failure path of
        // MarkAsFinishedTask scrolls to.
        mList.addFooterView(footer, null, false);

        mMarkAsFinishedInfo = (TextView) footer.findViewById(R.id.assigned_task_detail_list_footer_completion_information);
        mFinishTaskRefreshIcon = (TextView) footer.findViewById(R.id.assigned_task_detail_refresh_icon);
        mMarkAsFinishedButton.setOnClickListener(view -> markAsFinishedButtonClicked());

        prepareButtons();

        ImageView background = (ImageView) findViewById(R.id.activity_assigned_task_detail_background);

        // The task's own picture wins over the project image for both the heading and the blurred
        // background; the logo is always taken from the project.
        if (!TextUtils.isEmpty(mAssignedTask.getPictureUrl())) {
            imageRetriever.setHeadingAndBlurImage(
                    mAssignedTask.getPictureUrl(),
                    mHeadingImage,
                    background
            );
        } else {
            imageRetriever.setHeadingAndBlurImage(
                    mProject.getImageUrl(),
                    mHeadingImage,
                    background
            );
        }
        imageRetriever.setLogoImage(
                mProject.getBrandLogoUrl(),
                logoImage,
                brandNameView
        );

        assignedTaskManager.notifyAssignedTaskViewed(mAssignedTask);

        // Registered here and removed only in onDestroy, so new-upload broadcasts refresh the list
        // even while another screen covers this one.
        registerReceiver(newUploadReceiver, new IntentFilter("com.calvetec.fieldnotes.NEW_UPLOAD"));

        mMinSwipeDistanceBackToProject = getResources().getDimensionPixelSize(R.dimen.minimum_swipe_back_to_project);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the first resume creates the cursor and adapter; later resumes just requery the
        // existing cursor so the adapter keeps its data source.
        if (mCursor == null) {
            mCursor = new EntryDbAdapter().fetchForAssignedTaskCursor(mAssignedTask.getId(), false);
            if (mAdapter == null) {
                mAdapter = new AssignedTaskEntryAdapter(this, mCursor, mAssignedTask, mProject, mProject.getSignatureColor(), this);
                mList.setAdapter(mAdapter);
            }
            // While the task is still open and unexpired the finish button appears only once at
            // least one entry exists; a completed or expired task always shows it so its state
            // stays visible.
            if (!(mAssignedTask.hasBeenCompleted() || mAssignedTask.hasExpired())) {
                int count = mCursor.getCount();
                if (count > 0) {
                    mMarkAsFinishedButton.setVisibility(View.VISIBLE);
                } else {
                    mMarkAsFinishedButton.setVisibility(View.GONE);
                }
            } else {
                mMarkAsFinishedButton.setVisibility(View.VISIBLE);
            }
        } else {
            mCursor.requery();
        }

        // Runs on every resume so entries added or changed in child screens show up, after which
        // refreshUploadedEntries records every fully uploaded entry as completed on the task.
        mAdapter.notifyDataSetChanged();
        refreshUploadedEntries();
        prepareButtons();
        // Paired with the unregister in onPause, so upload progress updates the list only while
        // this screen is in front.
        registerReceiver(uploadStateReceiver, new IntentFilter("com.calvetec.fieldnotes.UPLOAD_STATE_CHANGED_ACTION"));
        // A completed task shows its completion date on the button and stops further clicks,
        // matching what MarkAsFinishedTask does after a successful call.
        if (mAssignedTask.hasBeenCompleted()) {
            mMarkAsFinishedButton.setText(getString(R.string.marked_as_finished) + "\n"
                    + mAssignedTask.getFormatedCompletionDate());
            mMarkAsFinishedButton.setClickable(false);
        }
        setUnreadMessageAvailable(mAssignedTask.hasUnreadMessages());

        // Starts a background refresh of projects and tasks when the last one is more than 1000 *
        // 60 * 5 = 300000 ms old; with the last refresh at time T, a resume at T + 240000 skips it
        // and one at T + 300001 starts it.
        if (ProjectHelper.getLastRefreshTime(this) + (1000 * 60 * 5) < System.currentTimeMillis()) {
            Intent refreshIntent = new Intent(this, RefreshProjectsAndAssignedTaskService.class);
            refreshIntent.putExtra("id", mProject.getId());
            startService(refreshIntent);
        }

        // Registering here and unregistering in onPause means the Subscribe methods only receive
        // events while the screen is resumed.
        EventBus.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        // Unregisters in the reverse order of onResume's registrations.
        EventBus.getInstance().unregister(this);

        unregisterReceiver(uploadStateReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The try absorbs the exception raised when the receiver is not registered, as happens
        // when onCreate finished early because the task was missing.
        if (newUploadReceiver != null) {
            try {
                unregisterReceiver(newUploadReceiver);
            } catch (Exception e) {

            }
        }
        // Releases whatever the heading image holds once the screen is gone.
        if (mHeadingImage != null) {
            mHeadingImage.release();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header and position 1 is skipped too, so only rows from index 2 open
        // an editor; that is the same index newUploadReceiver scrolls to for the newest entry.
        if ((position > 1) && (mCursor.getCount() > 0)) {
            Class<?> nextActivityClass;
            // The adapter hands back an Entry for the clicked row, and its media type picks the
            // matching modify screen.
            Entry entry = (Entry) mList.getItemAtPosition(position);

            switch (entry.getMediaType()) {
                case Entry.TEXT:
                    nextActivityClass = ModifyTextActivity.class;
                    break;
                case Entry.IMAGE:
                    nextActivityClass = ModifyMediaActivity.class;
                    break;
                case Entry.VIDEO:
                    nextActivityClass = ModifyVideoActivity.class;
                    break;
                case Entry.AUDIO:
                    nextActivityClass = ModifyAudioActivity.class;
                    break;
                default:
                    nextActivityClass = null;
            }

            // The editor is given both the entry id and its task id, and IsExisting marks it as an
            // edit rather than a new entry.
            Intent i = new Intent(AssignedTaskDetailActivity.this, nextActivityClass);

            i.putExtra("id", entry.getId());
            i.putExtra("taskId", entry.getAssignedTaskId());
            i.putExtra("Project", mProject);
            i.putExtra("IsExisting", true);
            // Entries whose id is listed as read-only on the task open with the isreadonly extra;
            // for all others the extra is left out entirely.
            if (mAssignedTask.getReadOnlyIds().contains(entry.getEntryId())) {
                i.putExtra("isreadonly", true);
            }
            startActivity(i);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes with a right-slide animation, the mirror of the left slide used when opening
        // messaging.
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Rebuilds the button bar from the task's configured button order; it runs in onCreate and
     * again on every resume.
     */
    private void prepareButtons() {
        int[] buttonsOrder = mAssignedTask.getButtonsOrder();
        // An empty order hides the whole bar and its divider, leaving the task read-only from this
        // screen.
        if (buttonsOrder.length == 0) {
            findViewById(R.id.activity_assigned_task_detail_button_bar).setVisibility(View.GONE);
            findViewById(R.id.activity_assigned_task_detail_button_bar_divider).setVisibility(View.GONE);
            return;
        }

        IconTextView[] iconTextViews = {
                (IconTextView) findViewById(R.id.assigned_task_button1),
                (IconTextView) findViewById(R.id.assigned_task_button2),
                (IconTextView) findViewById(R.id.assigned_task_button3),
                (IconTextView) findViewById(R.id.assigned_task_button4),
        };

        // All four slots are hidden first so a slot left over from an earlier call never stays
        // visible.
        for (IconTextView textView: iconTextViews) {
            textView.setVisibility(View.GONE);
        }

        int index = 0;
        for (int button: buttonsOrder) {
            // At most four buttons fit; further codes are skipped rather than breaking out of the
            // loop.
            if (index >= iconTextViews.length) {
                continue;
            }

            // button codes: 1 = video, 2 = photo, 4 = text, 8 = audio
            switch(button) {
                case AssignedTask.BUTTON_TYPE_TEXT:
                    iconTextViews[index].setVisibility(View.VISIBLE);
                    iconTextViews[index].setText(R.string.fa_pencil);
                    iconTextViews[index].setOnClickListener(view -> handleTextButtonPress());
                    break;
                case AssignedTask.BUTTON_TYPE_PHOTO:
                    iconTextViews[index].setVisibility(View.VISIBLE);
                    iconTextViews[index].setText(R.string.fa_camera);
                    iconTextViews[index].setOnClickListener(view -> handlePhotoButtonPress());
                    break;
                case AssignedTask.BUTTON_TYPE_VIDEO:
                    iconTextViews[index].setVisibility(View.VISIBLE);
                    iconTextViews[index].setText(R.string.fa_video_camera);
                    iconTextViews[index].setOnClickListener(view -> handleVideoButtonPress());
                    break;
                case AssignedTask.BUTTON_TYPE_AUDIO:
                    iconTextViews[index].setVisibility(View.VISIBLE);
                    iconTextViews[index].setText(R.string.fa_microphone);
                    iconTextViews[index].setOnClickListener(view -> handleAudioButtonPress());
                    break;
            }
            // The index advances even for an unrecognised code, so that slot stays hidden; an
            // order of PHOTO, TEXT, an unknown code, VIDEO, AUDIO fills slot one with the camera,
            // slot two with the pencil, leaves slot three hidden, puts video in slot four and
            // drops audio.
            index++;
        }
    }

    private void markAsFinishedButtonClicked() {
        // When the task allows finishing, the server call runs in MarkAsFinishedTask; otherwise
        // one of two dialogs explains why not.
        if (mAssignedTask.canBeFinished()) {
            new MarkAsFinishedTask().execute(mAssignedTask);
        } else {
            // Counts entries whose upload has not finished yet, since these may still bring the
            // task up to its minimum.
            int numberOfUploads = 0;
            Entry[] entries = mEntryDbAdapter.fetchForAssignedTask(mAssignedTask.getId());
            if (entries.length > 0) {
                for (Entry entry : entries) {
                    if (entry.isUploadIncomplete()) {
                        numberOfUploads++;
                    }
                }
            }
            int entriesCompleted = mAssignedTask.getEntriesCompleted().size();
            // With a minimum of 3, two completed entries plus one unfinished upload give 3 and
            // show the still-uploading message; two completed and none uploading give 2 and show
            // the not-enough-content message.
            if (entriesCompleted + numberOfUploads >= mAssignedTask.getMinimumNumberOfEntries()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.not_enough_content_title)
                        .setMessage(R.string.not_enough_content_uploading)
                        .setPositiveButton(R.string.continue_task, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.not_enough_content_title)
                        .setMessage(R.string.not_enough_content)
                        .setPositiveButton(R.string.continue_task, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The three video request codes pick the video add screen and video wording for errors;
        // every other code is treated as a photo.
        boolean captureIsVideo = requestCode == Constants.REQUEST_CODE_CAPTURE_VIDEO
                || requestCode == Constants.REQUEST_CODE_SELECT_VIDEO
                || requestCode == Constants.REQUEST_CODE_CAPTURE_VIDEO_EXTERNAL;

        // Only a successful result continues; a cancel is silent, while any other result code
        // shows a capture-failed toast.
        if ((resultCode == RESULT_OK)) {
            Intent intent = new Intent(this, captureIsVideo ? AddVideoActivity.class : AddMediaActivity.class);

            intent.putExtra("taskId", mAssignedTask.getId());
            intent.putExtra("Project", mProject);
            String mediaUri;

            // The in-app video recorder returns a file path in an extra rather than a data URI, so
            // it is converted to a file URI here.
            if (data != null && requestCode == Constants.REQUEST_CODE_CAPTURE_VIDEO) {
                String fileName = data.getStringExtra("com.calvetec.fieldnotesv3.extraoutputfilename");
                Uri fileUri = Uri.fromFile(new File(fileName));
                mediaUri = fileUri.toString();
            } else {
                mediaUri = (data == null) ? null : data.getDataString();
            }

            // A camera capture often returns no data, so the photo is taken from photo.jpg in the
            // app's external files directory, the same file capturePhoto asked the camera to
            // write.
            if (mediaUri == null && requestCode == Constants.REQUEST_CODE_CAPTURE_IMAGE) {
                File photoDir = getExternalFilesDir(null);
                File newFile = new File(photoDir, "photo.jpg");
                Uri fileUri = Uri.fromFile(newFile);
                mediaUri = fileUri.toString();
            }

            // As a last resort the newest photo or video on the device is looked up, using the
            // request code to choose between them.
            if (mediaUri == null) {
                ImageRetriever retriever = new ImageRetriever();
                mediaUri = retriever.findLastCreatedPhotoOrVideo(this, requestCode);
            }

            // The literal text null is treated the same as a missing URI, so the add screen never
            // starts without media.
            if (mediaUri == null || mediaUri.trim().equals("null")) {
                Toast.makeText(
                        this,
                        captureIsVideo ? R.string.video_capture_failed : R.string.image_capture_failed,
                        Toast.LENGTH_LONG
                ).show();
            } else {
                intent.putExtra("URI", mediaUri);
                startActivity(intent);
            }
        } else if (resultCode != RESULT_CANCELED) {
            Toast.makeText(this, captureIsVideo ? R.string.video_capture_failed : R.string.image_capture_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers taking a new picture or picking an existing one; the item index chosen decides the
     * path.
     */
    private void displayPhotoOptionsDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        String[] options = new String[] { getString(R.string.take_a_picture),
                getString(R.string.select_existing_picture) };
        dialog.setTitle(R.string.photo).setItems(options, (dialog1, selection) -> {
            switch (selection) {
                case 0:
                    // Taking a picture first goes through the one-time location notice, then needs
                    // camera permission, and is dropped if that permission is refused.
                    displayLocationWarningAndPermissionRequestIfRequired(() -> {
                        checkPermissionsAndMoveOn(new String[] { Manifest.permission.CAMERA }, false, () -> capturePhoto());
                    });
                    break;

                case 1:
                    // Picking an existing picture needs no permission check; the chosen content
                    // URI comes back through onActivityResult.
                    Intent i = new Intent();
                    i.setType("image/*");
                    i.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(i, ""),
                            Constants.REQUEST_CODE_SELECT_PICTURE);
                    break;
            }
        });
        dialog.show();
    }

    /**
     * Asks the system camera to write into a fixed photo.jpg, so every capture reuses the same
     * file and onActivityResult can find it when the result carries no data.
     */
    private void capturePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String state = Environment.getExternalStorageState();
        // Nothing is launched unless external storage is mounted; the failure is only logged.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File mediaStorageDir = new File(getExternalFilesDir(null), "");
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            File photoFile = new File(mediaStorageDir, "photo.jpg");
            try {
                photoFile.createNewFile();
                Log.d("ImageInputDialog","Requesting saving photo to " + photoFile.toString());
                // The file is exposed through the app's FileProvider, whose authority is the
                // package name plus .provider, so the camera app can write to it.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                            this,
                            getPackageName() + ".provider",
                            photoFile)
                );
                startActivityForResult(intent, Constants.REQUEST_CODE_CAPTURE_IMAGE);
            } catch (IOException e) {
                Log.e("ImageInputDialog", "Could not create photo file.", e);
            }
        } else {
            Log.e("ImageInputDialog","Error: external storage not mounted");
        }
    }

    /**
     * Offers three video sources; the in-app recorder and the external recorder both need camera
     * and microphone permission after the location notice, while picking an existing video needs
     * neither.
     */
    private void displayVideoOptionsDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        String[] options = new String[] { getString(R.string.record_video), getString(R.string.select_existing_video), getString(R.string.use_other_app_to_record_video)};
        dialog.setTitle(R.string.video).setItems(options, (dialog1, selection) -> {
            switch (selection) {
                case 0:
                    displayLocationWarningAndPermissionRequestIfRequired(() -> {
                        AssignedTaskDetailActivity
                                .this
                                .checkPermissionsAndMoveOn(
                                new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO },
                                false,
                                () -> recordVideo()
                        );
                    });
                    break;

                case 1:
                    Intent i = new Intent();
                    i.setType("video/*");
                    i.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(i, ""), Constants.REQUEST_CODE_SELECT_VIDEO);
                    break;
                case 2:
                    displayLocationWarningAndPermissionRequestIfRequired(() -> {
                        AssignedTaskDetailActivity
                                .this
                                .checkPermissionsAndMoveOn(
                                new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO },
                                false,
                                () -> recordVideoOtherApp()
                        );
                    });
                    break;
            }
        });
        dialog.show();
    }

    /**
     * Launches the in-app recorder with the external files directory as its output folder; the
     * path of the saved file comes back in the result extras.
     */
    private void recordVideo() {
        Intent intent = new Intent(this, VideoCaptureActivity.class);
        intent.putExtra("com.calvetec.fieldnotesv3.extraoutputdirectory", getExternalFilesDir(null).getAbsolutePath());
        startActivityForResult(intent, Constants.REQUEST_CODE_CAPTURE_VIDEO);
    }

    /**
     * Hands recording to another app through the standard capture intent, reported back under its
     * own request code.
     */
    private void recordVideoOtherApp() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getExternalFilesDir(null));
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);// change the number to change the video quality. 0 = low and 1 = high quality.
        startActivityForResult(intent, Constants.REQUEST_CODE_CAPTURE_VIDEO_EXTERNAL);
    }

    /**
     * Walks every row of the cursor and records on the task the entry id of each entry whose
     * upload has completed; completion for finishing the task is judged from these ids.
     */
    private void refreshUploadedEntries() {
        if (mCursor != null && mCursor.getCount() > 0) {
            // Rewinding to before the first row lets the loop below visit every row, whatever
            // position the adapter left the cursor at.
            mCursor.moveToPosition(-1);
            while (mCursor.moveToNext()) {
                Entry entry = new Entry(mCursor);
                if (entry.isUploadComplete()) {
                    mAssignedTask.addCompletedEntry(entry.getEntryId());
                }
            }
        }
    }

    /**
     * Reacts to upload progress broadcasts while the screen is resumed by requerying the cursor
     * and refreshing completed entries.
     */
    private BroadcastReceiver uploadStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("FieldNotes","recieved activity progress=");
            long currentTime = System.currentTimeMillis();
            // updates are throttled to one per second unless forced
            if (intent.getBooleanExtra("forceupdate", false) || currentTime - mLastUpdateTime >= 1000) {
                mLastUpdateTime = currentTime;
                if (mCursor != null) {
                    mCursor.requery();
                    mAdapter.notifyDataSetChanged();
                    refreshUploadedEntries();
                    // Here the button shows for a completed task or whenever any entry exists,
                    // without the expiry test that onResume applies.
                    mMarkAsFinishedButton.setVisibility((mAssignedTask.hasBeenCompleted() || (mCursor.getCount() > 0)) ? View.VISIBLE : View.GONE);
                }
            }
        }
    };

    /**
     * Registered for the whole life of the screen, so a newly created upload refreshes the list
     * and scrolls it to the first entry row.
     */
    private BroadcastReceiver newUploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mCursor != null) {
                mCursor.requery();
                mAdapter.notifyDataSetChanged();
                // Position 2 is the first entry row after the header and the skipped position 1;
                // the dimension supplies the gap above it.
                mList.smoothScrollToPositionFromTop(2, getResources().getDimensionPixelOffset(R.dimen.entry_list_top_entry_top_margin));
            }
        }
    };

    /**
     * Reports the task as finished to the server; the constructor runs on the calling thread and
     * switches the footer into its busy state before execute starts the background work.
     */
    private class MarkAsFinishedTask extends AsyncTask<AssignedTask, Void, Boolean> {
        public MarkAsFinishedTask() {
            mMarkAsFinishedButton.setText(R.string.marking_as_finished);
            mMarkAsFinishedInfo.setVisibility(View.GONE);
            mFinishTaskRefreshIcon.setVisibility(View.VISIBLE);
            mFinishTaskRefreshIcon.startAnimation(AnimationUtils.loadAnimation(AssignedTaskDetailActivity.this, R.anim.rotate_clockwise));
        }

        @Override
        protected Boolean doInBackground(AssignedTask... params) {
            // The call runs synchronously on the background thread, so the response code is known
            // before the result is returned.
            AssignedTask task = params[0];
            User user = User.getInstance(AssignedTaskDetailActivity.this);
            try {
                Response<Void> response = networkingModule.tasksApi().completed(
                        task.getId(),
                        networkingModule.getCommonParameters(user)).execute();
                if (response.isSuccessful()) {
                    // Only a successful response marks the task completed, stamps the current time
                    // and writes it to the local database.
                    mAssignedTask.setHasBeenCompleted(true);
                    mAssignedTask.setCompletionTimestamp(System.currentTimeMillis());
                    new AssignedTaskDbAdapter().update(mAssignedTask);
                    return true;
                } else {
                    // Passes the failing status code on so an authentication failure can end the
                    // user's session; the task still reports failure.
                    LoginHelper.logoutOnAuthError(AssignedTaskDetailActivity.this, response.code());
                }
            } catch (Exception e) {
            }
            // Any exception, including network errors, falls through to a false result, which
            // onPostExecute shows as a failed attempt.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread; the spinner is hidden and its rotation cleared on both
            // outcomes.
            mFinishTaskRefreshIcon.setVisibility(View.GONE);
            if (result) {
                mMarkAsFinishedButton.setText(getString(R.string.marked_as_finished) + "\n"
                        + mAssignedTask.getFormatedCompletionDate());
                mMarkAsFinishedButton.setClickable(false);
                mFinishTaskRefreshIcon.clearAnimation();
            } else {
                mMarkAsFinishedButton.setText(R.string.mark_as_finished);
                mMarkAsFinishedInfo.setVisibility(View.VISIBLE);
                mFinishTaskRefreshIcon.clearAnimation();
                // On failure the list jumps to its last item, the footer, so the completion
                // information shown again is in view.
                mList.setSelection(mList.getCount() - 1);
            }
        }
    }

    @Override
    public void handleTextButtonPress() {
        Intent intent = new Intent(AssignedTaskDetailActivity.this, AddTextActivity.class);
        intent.putExtra("taskId", mAssignedTask.getId());
        intent.putExtra("Project", mProject);
        startActivity(intent);
    }

    /**
     * RxPermissions emits true only when every requested permission is granted; the continuation
     * runs then, or regardless of the answer when alwaysContinue is set.
     */
    private void checkPermissionsAndMoveOn(String[] permissions, boolean alwaysContinue, Runnable afterPermissionsChecked) {
        RxPermissions permissionsChecker = new RxPermissions(this);
        permissionsChecker.request(permissions).subscribe(granted -> {
            if (granted || alwaysContinue) {
                afterPermissionsChecked.run();
            }
        });
    }

    /**
     * Shows the location notice at most once, and only while fine location is not granted; every
     * other case goes straight to the continuation.
     */
    private void displayLocationWarningAndPermissionRequestIfRequired(Runnable afterPermissionsChecked) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                && !Settings.hasShownLocationInfoDialog(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.NSLocationWhenInUseUsageDescription)
                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                        // The location request passes alwaysContinue as true, so the capture goes
                        // ahead even when the user refuses location.
                        checkPermissionsAndMoveOn(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                true,
                                () -> afterPermissionsChecked.run()
                        );
                    })
                    .create().show();
            // The notice is marked as shown right after display, before the user answers it, so it
            // will not appear again even if the dialog is dismissed.
            Settings.setShownLocationInfoDialog(this, true);
        } else {
            afterPermissionsChecked.run();
        }
    }

    /**
     * True when free space in megabytes is at least the given limit; with 200 MB free the 250 MB
     * photo limit fails and the 1000 MB video limit fails too.
     */
    private boolean checkStorage(int mbAvailable) {
        long availableMb  = DiskUtils.freeSpaceMB(true);
        return availableMb >= mbAvailable;
    }

    @Override
    public void handlePhotoButtonPress() {
        boolean immediate = checkStorage(FREE_SPACE_WARNING_THRESHOLD_PHOTO_MEGABYTES);
        if (immediate) {
            AssignedTaskDetailActivity.this.displayPhotoOptionsDialog();
        } else {
            // On low space stored data is cleared first, then a warning is shown whose OK button
            // still opens the photo options.
            StorageHelper.clearData(this);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.low_storage_space)
                    .setMessage(R.string.running_out_of_space_detail)
                    .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> AssignedTaskDetailActivity.this.displayPhotoOptionsDialog()).show();
        }
    }

    @Override
    public void handleVideoButtonPress() {
        boolean immediate = checkStorage(FREE_SPACE_WARNING_THRESHOLD_VIDEO_MEGABYTES);
        if (immediate) {
            AssignedTaskDetailActivity.this.displayVideoOptionsDialog();
        } else {
            // Same low-space handling as for photos, with the larger video limit and the video
            // options opened on OK.
            StorageHelper.clearData(this);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.low_storage_space)
                    .setMessage(R.string.running_out_of_space_detail)
                    .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> AssignedTaskDetailActivity.this.displayVideoOptionsDialog()).show();
        }
    }

    @Override
    public void handleAudioButtonPress() {
        // Audio asks for permissions before the storage check, and nothing happens if they are
        // refused.
        checkPermissionsAndMoveOn(
            new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO },
            false,
            () -> {
                Intent intent = new Intent(AssignedTaskDetailActivity.this, AudioRecordingActivity.class);
                intent.putExtra("taskId", mAssignedTask.getId());
                intent.putExtra("Project", mProject);
                // The recording screen starts at once when space allows, otherwise only after
                // stored data is cleared and the warning is confirmed.
                boolean immediate = checkStorage(FREE_SPACE_WARNING_THRESHOLD_AUDIO_MEGABYTES);
                if (immediate) {
                    AssignedTaskDetailActivity.this.startActivity(intent);
                } else {
                    StorageHelper.clearData(this);
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.low_storage_space)
                            .setMessage(R.string.running_out_of_space_detail)
                            .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> AssignedTaskDetailActivity.this.startActivity(intent)).show();
                }
            }
        );
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mOldX = ev.getX();
                mOldY = ev.getY();
                break;

            case MotionEvent.ACTION_UP:
                float x = ev.getX();
                float y = ev.getY();
                float deltaX = x - mOldX;
                float deltaY = Math.abs(y - mOldY);
                // Only a rightward swipe finishes: with a 100 px minimum, down at (50, 200) and up
                // at (300, 260) gives deltaX 250 and deltaY 60, which finishes; a leftward move of
                // 250 px gives deltaX -250, which fails the second test.
                if ((Math.abs(deltaX) > mMinSwipeDistanceBackToProject)
                        && (deltaX > deltaY)) {
                    finish();
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                }
                break;
        }

        // The event is always passed on, so list scrolling and clicks still work alongside swipe
        // detection.
        return super.dispatchTouchEvent(ev);
    }

    @Subscribe
    public void onNewMessageAvailable(NewMessageAvailableEvent event) {
        // Stops at the first update aimed at this task, since a single match is enough to show
        // unread messages.
        for (NewMessageAvailableEvent.MessageUpdateInfo info: event.messageUpdates) {
            if (info.assignedTaskId == mAssignedTask.getId()) {
                setUnreadMessageAvailable(true);
                break;
            }
        }
    }

    private void setUnreadMessageAvailable(boolean hasUnread) {
    }

    @Subscribe
    public void onEmailCompleted(EmailCompletedEvent event) {
        // The adapter update is moved onto the UI thread, whichever thread posted the event.
        AssignedTaskDetailActivity.this.runOnUiThread(() -> {
            mAdapter.notifyEmailComplete();
        });
    }

    @Subscribe
    public void onNewEntryAvailable(NewEntryAvailableEvent event) {
        // Events for other tasks are ignored; for this task a fresh cursor replaces mCursor, so
        // later requeries, row counts and clicks all use the new one.
        if (event.assignedTaskId == mAssignedTask.getId()) {
            EntryDbAdapter entryDbAdapter = new EntryDbAdapter();
            mCursor = entryDbAdapter.fetchForAssignedTaskCursor(mAssignedTask.getId(), false);
            mAdapter.swapCursor(mCursor);
        }
    }
}
