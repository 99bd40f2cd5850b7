/*
 * Runs the main project screen. A side drawer lists the stored projects, and the main list shows
 * the active project's non-hidden tasks between an image header and a footer that holds the
 * refresh and upload-now controls. performSetup picks the active project from the stored
 * current-project id, and configureProjectList binds the drawer, whose adapter falls back to the
 * first sorted project. refreshColors and refreshAssignedTasks restyle and reload the task list
 * for that project. performRefresh runs on each resume, on button taps, on project selection and
 * on new-message events; it starts AssignedTaskListRefreshTask, which downloads projects, tasks
 * and messages off the UI thread and then rebinds the drawer, task list and footer. A broadcast
 * receiver and an event-bus subscription live between onResume and onPause, and mActiveProject is
 * shared state that the background task may reassign.
 */
package com.calvetec.fieldnotesv3.ui.projectdetail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bugsnag.android.Bugsnag;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.RefreshHelper;
import com.calvetec.fieldnotesv3.db.AssignedTask;
import com.calvetec.fieldnotesv3.db.AssignedTaskDbAdapter;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.db.Message;
import com.calvetec.fieldnotesv3.db.MessageDbAdapter;
import com.calvetec.fieldnotesv3.db.Project;
import com.calvetec.fieldnotesv3.db.ProjectDbAdapter;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.messaging.ChatsListActivity;
import com.calvetec.fieldnotesv3.messaging.MarkAsReadService;
import com.calvetec.fieldnotesv3.messaging.MessagingHelper;
import com.calvetec.fieldnotesv3.messaging.NewMessageAvailableEvent;
import com.calvetec.fieldnotesv3.network.NetworkingModule;
import com.calvetec.fieldnotesv3.services.AssignedTaskManager;
import com.calvetec.fieldnotesv3.services.MediaUploader;
import com.calvetec.fieldnotesv3.services.MessagingManager;
import com.calvetec.fieldnotesv3.services.ProjectManager;
import com.calvetec.fieldnotesv3.ui.assignedtask.AssignedTaskDetailActivity;
import com.calvetec.fieldnotesv3.ui.base.BaseActivity;
import com.calvetec.fieldnotesv3.ui.settings.SettingsActivity;
import com.calvetec.fieldnotesv3.uploads.UploadsActivity;
import com.calvetec.fieldnotesv3.util.ColorHelper;
import com.calvetec.fieldnotesv3.util.EventBus;
import com.calvetec.fieldnotesv3.util.ProjectComparator;
import com.calvetec.fieldnotesv3.util.ProjectHelper;
import com.calvetec.fieldnotesv3.util.ProjectImageRetriever;
import com.calvetec.fieldnotesv3.util.Settings;
import com.calvetec.fieldnotesv3.util.TileHelper;
import com.calvetec.fieldnotesv3.widgets.HeadingImage;
import com.calvetec.fieldnotesv3.widgets.IconTextView;
import com.calvetec.fieldnotesv3.widgets.RoundedTextButton;
import com.squareup.otto.Subscribe;

import io.boxcar.push.Boxcar;
import io.boxcar.push.model.BXCNotification;
import io.boxcar.push.model.BXCTrackNotification;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The activity handles taps on task rows through onItemClick; the drawer's project list gets its
 * own listener in configureProjectList.
 */
public class ProjectDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "ProjectDetailActivity";
    /**
     * Child indexes of mViewFlipper: CONTENT_VIEW holds the task list and NO_CONTENT_VIEW the
     * empty state shown when no project is stored or none is active after a refresh.
     */
    private static final int CONTENT_VIEW = 0;
    private static final int NO_CONTENT_VIEW = 1;
    /**
     * How long, in milliseconds, the footer button keeps its failure text and darkened colour
     * before the delayed runnable in updateLastRefreshTime restores it.
     */
    private static final int REFRESH_FAILED_MESSAGE_PERIOD_MS = 5000;

    private ViewFlipper mViewFlipper;
    private DrawerLayout mDrawerLayout;
    private ViewGroup mProjectHeadingContainer;

    // refresh
    private IconTextView mRefreshButton;
    private ViewGroup mRefreshButtonClickArea;
    /**
     * Number of AssignedTaskListRefreshTask runs started and not yet finished. It goes up in
     * onPreExecute and down in onPostExecute, gates re-enabling the refresh controls, and stops
     * onNewMessageAvailable from stacking refreshes.
     */
    private int mRefreshCount;

    // upload now button in pause state
    private RoundedTextButton mUploadNowFooterButton;


    // list
    private ListView mList;
    private ProjectImageRetriever mProjectImageRetriever;
    private AssignedTaskAdapter mAssignedTaskAdapter;
    private int mProjectTextExpiredColor;
    private int mBorderStrokeWidth;
    private int mGreyBorderColor;
    private int mLightGreyBorderColor;
    private ImageView mBlurredBackground;
    private HeadingImage mHeadingImage;
    private ImageView mLogoImage;
    private TextView mBrandName;
    private TextView mLastRefreshTime;
    private TextView mFooterRefreshIcon;

    // projects
    private Project[] mProjects;
    /**
     * The project whose tasks, colours and images are shown, or null when none is selected; the
     * refresh task's doInBackground can also reassign it off the UI thread.
     */
    private Project mActiveProject;

    // header
    private View mHeaderView;
    private ViewGroup mHeadingContainer;

    private ProjectDbAdapter mProjectDbAdapter;

    private RoundedTextButton mSettingsButton;
    private RoundedTextButton mChatsButton;
    private RoundedTextButton mUploadsButton;
    private RoundedTextButton mRefreshButtonText;
    private IconTextView mDrawerButton;
    private ViewGroup mDrawerButtonClickArea;
    private TextView mUnreadChatsCount;
    private TextView mPendingUploadsCount;
    private TextView mAppDrawerEmailAddress;

    private ListView mAppDrawerProjectList;

    // chats
    private MessageDbAdapter messageDbAdapter = new MessageDbAdapter();

    // entries
    private EntryDbAdapter mEntryDbAdapter = new EntryDbAdapter();

    // update the list entry - only update when something changes
    private long mLastUpdateTime = 0;

    // small optimization to not refresh the UI when the entry is unchanged
    private int mLastEntryIdUpdate;
    /**
     * Together with the entry id and time fields above, this is the receiver's record of the last
     * accepted broadcast.
     */
    private int mLastEntryState;
    /**
     * Set by the settings button and read when the drawer closes, so settings opens only after the
     * drawer has finished closing; onResume clears it so that later drawer closes do not reopen
     * settings.
     */
    private boolean mLoadSettingsOnDrawerClose;
    private NetworkingModule networkingModule = new NetworkingModule();

    /**
     * Redraws task rows on upload broadcasts registered in onResume. It redraws at most once per
     * second unless the sender sets forceupdate, and it skips a repeat of the same entry id and
     * state.
     */
    private BroadcastReceiver mGeneralUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing extra reads as 0, and a 0 id or state always counts as a change below,
                // so such broadcasts pass only the time gate and are never skipped as repeats.
                int updatedEntryId = intent.getIntExtra("entryId", 0);
                int updatedEntryState = intent.getIntExtra("entryState", 0);

                long currentTime = System.currentTimeMillis();
                boolean shouldForceUpdate = intent.getBooleanExtra("forceupdate", false);
                // Example: an accepted broadcast at t=0 carries entry 5, state 2. One at t=400 for
                // entry 6 is dropped here unless forced. One at t=1500 for entry 5, state 2 passes
                // this gate and moves the time to 1500, but fails the change test, so nothing is
                // redrawn.
                if (shouldForceUpdate || (currentTime - mLastUpdateTime >= 1000)) {
                    // The time is recorded even if the change test below then rejects the
                    // broadcast, so an unchanged broadcast still restarts the one-second window.
                    mLastUpdateTime = currentTime;
                    if (updatedEntryId == 0 || updatedEntryState == 0 || updatedEntryId != mLastEntryIdUpdate
                            || updatedEntryState != mLastEntryState) {
                        mLastEntryIdUpdate = updatedEntryId;
                        mLastEntryState = updatedEntryState;
                        // No task list exists yet while no project is active.
                        if (mAssignedTaskAdapter != null) {
                            mAssignedTaskAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (BadParcelableException e) {
                // Reading extras throws this when the intent carries a parcel that cannot be
                // unmarshalled; the error is reported to Bugsnag and the broadcast is otherwise
                // ignored.
                Bugsnag.notify(e);
            }
        }
    };

    /**
     * Binds views, inflates the list header and footer, and wires the buttons, then calls
     * performSetup last because it needs the header views and the drawer list to exist already.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_detail);

        mProjectDbAdapter = new ProjectDbAdapter();
        mProjectImageRetriever = ProjectImageRetriever.getInstance(this);
        mProjectTextExpiredColor = ContextCompat.getColor(this, R.color.task_title_expired);
        mGreyBorderColor = ContextCompat.getColor(this, R.color.grey_rounded_border);
        mLightGreyBorderColor = ContextCompat.getColor(this, R.color.light_grey_rounded_border);
        mBorderStrokeWidth = getResources().getDimensionPixelSize(R.dimen.rounded_border_stroke_width);

        mViewFlipper = (ViewFlipper) findViewById(R.id.activity_project_detail_view_flipper);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.activity_project_detail_drawer_layout);
        mList = (ListView) findViewById(R.id.activity_project_detail_list_view);

        mRefreshButton = (IconTextView) findViewById(R.id.activity_project_detail_refresh_button);
        mRefreshButtonClickArea = (ViewGroup) findViewById(R.id.activity_project_detail_refresh_button_click_area);

        mDrawerButton = (IconTextView) findViewById(R.id.activity_project_detail_side_drawer_button);
        mDrawerButtonClickArea = (ViewGroup) findViewById(R.id.activity_project_detail_side_drawer_button_click_area);

        mSettingsButton = (RoundedTextButton) findViewById(R.id.application_drawer_settings_button);
        mChatsButton = (RoundedTextButton) findViewById(R.id.application_drawer_chats_button);
        mPendingUploadsCount = (TextView) findViewById(R.id.pending_uploads_count);
        mUnreadChatsCount = (TextView) findViewById(R.id.unread_chat_count);
        mUploadsButton = (RoundedTextButton) findViewById(R.id.application_drawer_uploads_button);

        mAppDrawerProjectList = (ListView) findViewById(R.id.application_drawer_project_list);
        mBlurredBackground = (ImageView) findViewById(R.id.activity_project_detail_background);


        mList.setOnItemClickListener(this);

        mAppDrawerEmailAddress = (TextView) findViewById(R.id.application_drawer_user_email);
        mAppDrawerEmailAddress.setText(User.getInstance(this).getEmail());

        mProjectHeadingContainer = (ViewGroup) findViewById(R.id.project_heading_container);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mHeaderView = li.inflate(R.layout.project_task_list_header, null, false);
        mHeadingContainer = (ViewGroup) mHeaderView.findViewById(R.id.project_task_list_main_content_frame);

        // The header is added with null data and as not selectable, so task rows start at list
        // position 1 and getItemAtPosition returns null for the header.
        mList.addHeaderView(mHeaderView, null, false);
        mHeadingImage = (HeadingImage) mHeaderView.findViewById(R.id.project_task_list_header_image);
        mLogoImage = (ImageView) mHeaderView.findViewById(R.id.project_task_list_header_logo);
        mBrandName = (TextView) mHeaderView.findViewById(R.id.project_task_list_header_brand_name);

        // make the logo area's height three quarters of the screen width
        LinearLayout logoContainer = (LinearLayout) mHeaderView.findViewById(R.id.project_task_list_header_logo_layout);
        Display display = getWindowManager().getDefaultDisplay();
        // For a display 1080 pixels wide, 1080 * 3 / 4 gives a logo area 810 pixels high; integer
        // division drops any fraction.
        android.widget.FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                display.getWidth() * 3 / 4);
        logoContainer.setLayoutParams(frameLayoutParams);


        View footerView = li.inflate(R.layout.project_task_list_footer, null, false);
        mRefreshButtonText = (RoundedTextButton) footerView.findViewById(R.id.project_task_list_footer_refresh_button);
        mLastRefreshTime = (TextView) footerView.findViewById(R.id.project_task_list_footer_last_update);

        mFooterRefreshIcon = (TextView) footerView.findViewById(R.id.project_task_list_footer_refresh_button_icon);

        // when paused, this button will display to let users upload on demand
        mUploadNowFooterButton = (RoundedTextButton) footerView
                .findViewById(R.id.project_task_list_footer_uploads_button);

        updateLastRefreshTime(false);
        // Like the header, the footer carries null data and is not selectable, so a tap on it
        // never resolves to a task.
        mList.addFooterView(footerView, null, false);

        // The footer text button and the toolbar icon both start the same refresh path.
        mRefreshButtonText.setOnClickListener(v -> performRefresh(false));

        mChatsButton.setOnClickListener(v -> onChatsClicked());

        mUploadsButton.setOnClickListener(v -> onUploadsClicked());
        mRefreshButtonClickArea.setOnClickListener(v -> performRefresh(false));
        mDrawerButtonClickArea.setOnClickListener(v -> mDrawerLayout.openDrawer(Gravity.LEFT));
        // Settings is not started here: the flag is set and the drawer closed, and onDrawerClosed
        // launches the activity once the drawer is shut.
        mSettingsButton.setOnClickListener(v -> {
            mLoadSettingsOnDrawerClose = true;
            mDrawerLayout.closeDrawers();
        });

        // set the upload now button
        configurePausedUploadsButton();

        // make the button upload all paused files
        mUploadNowFooterButton.setOnClickListener(v -> setPausedState(false));

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerClosed(View drawerView) {
                if (mLoadSettingsOnDrawerClose) {
                    Intent i = new Intent(ProjectDetailActivity.this, SettingsActivity.class);
                    // With no active project, the settings screen receives the app's primary
                    // colour instead of a project colour.
                    int colour = mActiveProject != null ? mActiveProject.getSignatureColor() : ContextCompat.getColor(ProjectDetailActivity.this, R.color.primary);
                    i.putExtra("project_colour", colour);
                    startActivity(i);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        // The saved state is passed through, so after a recreation the active project keeps its
        // selection even when it has no tasks.
        performSetup(savedInstanceState);
    }

    /**
     * Stores the paused flag first, so configurePausedUploadsButton and updateLastRefreshTime read
     * the new value when they rebuild the footer. Pausing broadcasts "downloadsPaused"; resuming
     * requests an upload, under the active project's id, for each entry fetchNotUploaded returns.
     */
    private void setPausedState(boolean isPaused) {
        Settings.setPausedUploadState(this, isPaused);

        configurePausedUploadsButton();
        updateLastRefreshTime(false);

        Entry[] entriesRequiringUpload;

        String message;
        if (isPaused) {
            message = getString(R.string.uploads_now_disabled_popup);

            // notify the downloads service
            sendBroadcast(new Intent("downloadsPaused"));
        } else {
            message = getString(R.string.uploads_now_enabled_popup);

            // request uploads for everything not yet uploaded
            entriesRequiringUpload = mEntryDbAdapter.fetchNotUploaded();
            // An empty result simply skips the loop; the enabled toast is still shown.
            for (Entry entry : entriesRequiringUpload) {
                MediaUploader.requestUpload(this, entry, mActiveProject.getId(), false);
            }
        }

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

    }

    /**
     * The upload-now button only serves to lift a pause, so it is visible while uploads are paused
     * and removed from layout otherwise.
     */
    private void configurePausedUploadsButton() {
        boolean isPaused = Settings.getPausedUploadState(this);
        mUploadNowFooterButton.setVisibility(isPaused ? View.VISIBLE : View.GONE);
    }

    /**
     * Handles a relaunch carrying a push notification. It reports the notification to Boxcar as
     * active, shows the pushed project's images, makes that project current if it is among the
     * loaded ones, and then reruns performSetup in every case.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        BXCNotification notification = intent.getParcelableExtra("notification");
        if (notification != null) {
            Boxcar.trackNotification(this, notification, BXCTrackNotification.State.active);

            Project project = intent.getParcelableExtra("Project");

            // A push for a project that is not stored carries none; the current project stays.
            if (project != null) {
                mProjectImageRetriever.setHeadingAndBlurImage(project.getImageUrl(), mHeadingImage, mBlurredBackground);
                mProjectImageRetriever.setLogoImage(project.getBrandLogoUrl(), mLogoImage, mBrandName);
            }

            boolean hasProject = false;
            // mProjects is the array last bound to the drawer, and matching is by id only; the
            // loop keeps going after a match.
            for (Project test : mProjects) {
                if (project != null && test.getId() == project.getId()) {
                    hasProject = true;
                }
            }

            // Only an already loaded project is made current; performSetup then selects it by
            // reading the stored id back.
            if (hasProject) {
                try {
                    ProjectHelper.setCurrentProjectId(this, Integer.valueOf(project.getId()));
                } catch (NumberFormatException e) {
                    // ignored
                }
            }
        }

        // This runs with null state even when no notification was attached, so the zero-task
        // fallback in performSetup applies on each new intent.
        performSetup(null);

    }

    /**
     * Loads all stored projects ordered by position, then id descending, and selects the one
     * matching the stored current-project id. It then hands the array to configureProjectList,
     * whose adapter picks the first project in ProjectComparator order if none ended up active.
     */
    private void performSetup(Bundle savedInstanceState) {
        // geting current projects list
        Project[] allProjects = mProjectDbAdapter.fetchAll("", "project_position ASC, project_id DESC");

        // select the stored current project
        if (allProjects.length > 0) {
            // If the stored id matches no project, mActiveProject keeps whatever value it already
            // had (null on first launch).
            int activeId = ProjectHelper.getCurrentProjectId(this);

            for (int i = 0; i < allProjects.length; i++) {
                if (activeId == allProjects[i].getId()) {
                    setActiveProject(allProjects[i]);
                    break;
                }
            }

            // This applies only on a fresh start, since a restored activity keeps its project.
            // Storing -1 clears the saved choice, but configureProjectList below can still make
            // the first sorted project active.
            if (savedInstanceState == null && mActiveProject != null && mActiveProject.getAssignedTaskCount() == 0) {
                // a project without tasks falls back to the no data state
                mActiveProject = null;
                ProjectHelper.setCurrentProjectId(this, -1);
            }
        } else {
            // With no stored projects the empty-state child is shown; a later successful refresh
            // that finds a project switches the flipper back.
            mViewFlipper.setDisplayedChild(NO_CONTENT_VIEW);
        }

        if (mActiveProject != null) {
            mBrandName.setText(mActiveProject.getBrandName());
        }

        mHeaderView.requestLayout();

        configureProjectList(allProjects);
        updateLastRefreshTime(false);

    }

    /**
     * Keeps the selection in memory and through ProjectHelper, so performSetup can restore it. The
     * refresh task also calls this from its background thread, which is why the colour change is
     * posted with runOnUiThread.
     */
    private void setActiveProject(Project project) {
        mActiveProject = project;
        ProjectHelper.setCurrentProjectId(this, mActiveProject.getId());

        // The posted lambda reads mActiveProject when it runs, not the argument, so if the
        // selection changes again first, the newer project's colour is applied.
        runOnUiThread(() -> mProjectHeadingContainer.setBackgroundColor(mActiveProject.getSignatureColor()));

    }

    /**
     * Stores the array in mProjects and binds a fresh adapter. The adapter sorts this same array
     * in place, so mProjects ends up in ProjectComparator order too.
     */
    private void configureProjectList(Project[] projects) {
        mProjects = projects;

        final ProjectListAdapter adapter = new ProjectListAdapter(this, R.layout.project_list_item_row, projects);
        mAppDrawerProjectList.setAdapter(adapter);

        // A tap clears the old images at once, recolours the controls and reloads the task list
        // from the database, then starts a network refresh. It finally rebinds the drawer with the
        // same array, which moves the highlighted row to the new project.
        mAppDrawerProjectList.setOnItemClickListener((parent, view, position, id) -> {
            setActiveProject(adapter.getItem(position));
            ProjectHelper.setCurrentProjectId(ProjectDetailActivity.this, mActiveProject.getId());
            mDrawerLayout.closeDrawers();

            // since we're not re-creating these views, clear them
            // immediately to reset the image
            mBlurredBackground.setImageResource(android.R.color.transparent);
            mHeadingImage.setBackgroundResource(android.R.color.transparent);
            mLogoImage.setImageResource(android.R.color.transparent);
            mBrandName.setText(mActiveProject.getBrandName());
            mBrandName.setVisibility(View.VISIBLE);

            refreshColors();
            refreshAssignedTasks();

            performRefresh(true);

            // configure the project list again
            configureProjectList(mProjects);
        });
    }

    /**
     * Applies the active project's signature colour, with a darker shade for the pressed state, to
     * the footer, drawer and toolbar controls. With no project, only the settings button is reset
     * to the primary colours, and the other controls keep their last colours.
     */
    private void refreshColors() {
        if (mActiveProject != null) {
            int signatureColor = mActiveProject.getSignatureColor();
            int darkSignatureColor = ColorHelper.makeDarkerColor(signatureColor);

            mRefreshButtonText.setBackgroundPressedColor(signatureColor, darkSignatureColor);
            mUploadNowFooterButton.setBackgroundPressedColor(signatureColor, darkSignatureColor);
            mChatsButton.setBackgroundPressedColor(signatureColor, darkSignatureColor);
            mUploadsButton.setBackgroundPressedColor(signatureColor, darkSignatureColor);

            mRefreshButton.setAllWithStateListDrawable(Color.WHITE, mActiveProject.getSignatureColor());
            mDrawerButton.setAllWithStateListDrawable(Color.WHITE, mActiveProject.getSignatureColor());
            mHeadingContainer.setBackgroundColor(mActiveProject.getSignatureColor());

            mSettingsButton.setBackgroundPressedColor(signatureColor, darkSignatureColor);
            mUploadsButton.setBackgroundPressedColor(signatureColor, darkSignatureColor);
        } else {
            // set the default state
            int primaryColour = ContextCompat.getColor(this, R.color.primary);
            int primaryDarkColor = ContextCompat.getColor(this, R.color.primary_dark);
            mSettingsButton.setBackgroundPressedColor(primaryColour, primaryDarkColor);
        }
    }

    private void refreshAssignedTasks() {
        // This needs an active project. The array is copied into an ArrayList, so the adapter
        // holds a growable list of its own rather than the fixed-size view from Arrays.asList.
        AssignedTask[] assignedTasks = new AssignedTaskDbAdapter().fetchNonHiddenByProjectId(mActiveProject.getId());

        List<AssignedTask> assignedTaskList = new ArrayList<AssignedTask>(
                Arrays.asList(assignedTasks));

        // The first call creates and attaches the adapter; later calls swap in the new list and
        // notify instead of setting a new adapter.
        if (mAssignedTaskAdapter == null) {
            mAssignedTaskAdapter = new AssignedTaskAdapter(this, R.layout.assigned_task_entry_row, assignedTaskList);
            mList.setAdapter(mAssignedTaskAdapter);
        } else {
            mAssignedTaskAdapter.setItems(assignedTaskList);
            mAssignedTaskAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Drops any pending settings launch, so closing the drawer after coming back from settings
        // does not open it again.
        mLoadSettingsOnDrawerClose = false;

        // we want to know when the upload state changed so we
        // can update the timetamps
        IntentFilter filter = new IntentFilter("com.calvetec.fieldnotes.NEW_UPLOAD");
        // The receiver hears both new uploads and upload state changes. It is unregistered in
        // onPause, so rows are not redrawn while the activity is in the background.
        filter.addAction("com.calvetec.fieldnotes.UPLOAD_STATE_CHANGED_ACTION");
        registerReceiver(mGeneralUpdateReceiver, filter);

        refreshColors();

        if (mActiveProject != null) {
            refreshAssignedTasks();
        }

        // Registers the Otto subscriber onNewMessageAvailable; onPause removes it.
        EventBus.getInstance().register(this);

        // make sure the UI state is correct every time we resume
        configurePausedUploadsButton();

        // Each resume starts a network refresh as well as the local reload above.
        performRefresh(true);
    }

    /**
     * Counts unread messages whose task id belongs to one of the active project's tasks. The badge
     * is capped at 99 and hidden at 0, and nothing is updated when no project is active.
     */
    private void refreshUnreadChatCount() {
        if (mActiveProject == null) {
            return;
        }

        int unreadCount = 0;
        Message[] unreadChats = messageDbAdapter.fetchAllUnreadMessages();
        // This uses fetchByProjectId, not the fetchNonHiddenByProjectId that fills the visible
        // list.
        AssignedTask[] tasks = new AssignedTaskDbAdapter().fetchByProjectId(mActiveProject.getId());
        int limitedCount;

        // count unread messages that belong to this project's tasks
        for (Message message : unreadChats) {
            for (AssignedTask task : tasks) {
                if (message.getAssignedTaskId() == task.getId()) {
                    unreadCount++;
                    // Stopping at the first matching task means each message is counted at most
                    // once, even if task ids repeat.
                    break;
                }
            }
        }

        // The badge is capped: 150 unread messages show as 99, while 7 show as 7.
        limitedCount = Math.min(unreadCount, 99);

        if (limitedCount == 0) {
            mUnreadChatsCount.setVisibility(View.GONE);
        } else {
            mUnreadChatsCount.setText(String.valueOf(limitedCount));
            mUnreadChatsCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts the entries returned by fetchUploadingOrPending, which takes no project id, so this
     * badge is not limited to the active project; it follows the same 99 cap and hide-at-0 rule as
     * the chat badge.
     */
    private void refreshPendingUploadsCount() {
        Entry[] pendingAndPausedEntries = mEntryDbAdapter.fetchUploadingOrPending();
        int limitedCount = Math.min(pendingAndPausedEntries.length, 99);

        if (limitedCount == 0) {
            mPendingUploadsCount.setVisibility(View.GONE);
        } else {
            mPendingUploadsCount.setText(String.valueOf(limitedCount));
            mPendingUploadsCount.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onPause() {
        try {
            // The receiver is removed before the event bus; both calls share one try, whose catch
            // handles only IllegalArgumentException.
            unregisterReceiver(mGeneralUpdateReceiver);
            EventBus.getInstance().unregister(this);
        } catch (IllegalArgumentException e) {
            // intentionally blank - this gets thrown if
            // mGeneralUpdateReceiver hasn't been
            // registered yet
        }

        super.onPause();
    }


    /**
     * Puts open tasks (neither expired nor completed) before closed ones. Two tasks in the same
     * group compare equal, so a stable sort keeps their relative order.
     */
    private class TaskComparator implements Comparator<AssignedTask> {
        @Override
        public int compare(AssignedTask lhs, AssignedTask rhs) {
            // Example: an expired lhs against an open rhs returns 1, so lhs sorts after; an open
            // lhs against a completed rhs returns -1.
            if ((lhs.hasExpired() || lhs.hasBeenCompleted()) && (!rhs.hasExpired() && !rhs.hasBeenCompleted())) {
                return 1;
            } else if ((!lhs.hasExpired() && !lhs.hasBeenCompleted()) && (rhs.hasExpired() || rhs.hasBeenCompleted())) {
                return -1;
            }

            return 0;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A list item has been clicked - open the task details
        final Intent intent = new Intent(this, AssignedTaskDetailActivity.class);
        // getItemAtPosition counts the header, so position 1 is the first task; the header and
        // footer give null and open nothing.
        AssignedTask task = (AssignedTask) mList.getItemAtPosition(position);

        if (task != null) {
            intent.putExtra("taskId", task.getId());
            intent.putExtra("Project", mActiveProject);

            // Started for a result with request code 0 and paired with a slide-left transition.
            startActivityForResult(intent, 0);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }

    }

    /**
     * The refresh is posted to the UI thread because it touches views. It is skipped while
     * mRefreshCount is non-zero, so a running download is not doubled.
     */
    @Subscribe
    public void onNewMessageAvailable(NewMessageAvailableEvent event) {
        // if not already refreshing, refresh
        if (mRefreshCount == 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    performRefresh(false);
                }
            });
        }
    }

    /**
     * Builds the footer label from the active project's last update time in short date-and-time
     * form, adding the paused notice while uploads are paused; it does nothing when no project is
     * active.
     */
    private void updateLastRefreshTime(boolean refreshFailed) {
        if (mActiveProject != null) {
            // get the time stamp text
            String timestampString = DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.SHORT).format(
                    new Date(mActiveProject.getLastUpdated()));

            // if we're paused, display a message
            String pausedText = "";
            // The paused line is appended to both the success and failure texts.
            if (Settings.getPausedUploadState(this)) {
                pausedText = "\n" + getString(R.string.uploads_paused_text);
            }

            // set the label
            if (refreshFailed) {
                mLastRefreshTime.setVisibility(View.VISIBLE);

                // With a lastUpdated of 0 no timestamp line is added, so the failure text does not
                // print the epoch date.
                if (mActiveProject.getLastUpdated() > 0) {
                    mLastRefreshTime.setText(getString(R.string.task_refreshed_failed)
                            + "\n\n" + getString(R.string.tasks_refreshed) + " "
                            + timestampString + pausedText);
                } else {
                    mLastRefreshTime.setText(getString(R.string.task_refreshed_failed) + pausedText);
                }

                mRefreshButtonText.setText(R.string.refresh_button_failed);
                // Both the normal and pressed colours are the darker shade, so the button looks
                // pressed until the delayed reset.
                mRefreshButtonText.setBackgroundPressedColor(
                        ColorHelper.makeDarkerColor(mActiveProject.getSignatureColor()),
                        ColorHelper.makeDarkerColor(mActiveProject.getSignatureColor()));

                // change the refresh text back after 5 seconds
                new Handler().postDelayed(() -> {
                    // Runs 5 seconds later even if the activity has paused or the project changed.
                    // It rereads mActiveProject at that time, and any exception, such as from a
                    // null project, is swallowed.
                    try {
                        mRefreshButtonText.setText(R.string.refresh_resume_tasks);
                        mRefreshButtonText.setBackgroundPressedColor(mActiveProject.getSignatureColor(),
                                ColorHelper.makeDarkerColor(mActiveProject.getSignatureColor()));
                    } catch (Exception e) {
                        // intentionally blank
                    }
                }, REFRESH_FAILED_MESSAGE_PERIOD_MS);

            } else if (mActiveProject.getLastUpdated() > 0) {
                // Reached only on success with a stored update time; on success with a lastUpdated
                // of 0, the label keeps its previous text and visibility.
                mLastRefreshTime.setVisibility(View.VISIBLE);
                mLastRefreshTime.setText(getString(R.string.tasks_refreshed) + " " + timestampString
                        + pausedText);
            }
        }
    }

    /**
     * Both drawer shortcuts close the drawer and pass the active project, which may be null, as
     * the "Project" extra.
     */
    private void onChatsClicked() {
        mDrawerLayout.closeDrawers();

        Intent intent = new Intent(this, ChatsListActivity.class);
        intent.putExtra("Project", mActiveProject);
        startActivity(intent);
    }

    private void onUploadsClicked() {
        mDrawerLayout.closeDrawers();

        Intent intent = new Intent(this, UploadsActivity.class);
        intent.putExtra("Project", mActiveProject);
        startActivity(intent);
    }

    /**
     * Spins the toolbar icon, asks RefreshHelper about uploads, reloads the project images, starts
     * the background download and updates both badges. The task is always created with failure
     * reporting on, so a failed download shows in the footer.
     */
    private void performRefresh(boolean isSilent) {

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_clockwise);
        mRefreshButton.startAnimation(animation);

        RefreshHelper.refreshUploads(this);

        if (mActiveProject != null) {
            mProjectImageRetriever.setHeadingAndBlurImage(
                    mActiveProject.getImageUrl(), mHeadingImage, mBlurredBackground);
            mProjectImageRetriever.setLogoImage(
                    mActiveProject.getBrandLogoUrl(), mLogoImage, mBrandName);
        }

        // The task's constructor runs here on the UI thread and disables the refresh controls
        // before the download starts.
        new AssignedTaskListRefreshTask(true, networkingModule).execute();

        // The badges are computed now from stored data, before this refresh's download has
        // finished.
        refreshUnreadChatCount();
        refreshPendingUploadsCount();
    }

    /**
     * Drawer adapter. Its constructor sorts the given array in place and, if no project is active,
     * makes the first sorted one active, so binding a non-empty array always leaves a selection.
     */
    protected class ProjectListAdapter extends ArrayAdapter<Project> {
        private int mProjectNameTextColor;
        private int mProjectNameTextColorComplete;

        public ProjectListAdapter(Context context, int textViewResourceId, Project[] objects) {
            super(context, textViewResourceId, objects);
            // ArrayAdapter wraps the array through Arrays.asList, so sorting it after the super
            // call also reorders the adapter's items.
            Arrays.sort(objects, new ProjectComparator());

            mProjectNameTextColor = ContextCompat.getColor(context, R.color.app_drawer_project_name_text);
            mProjectNameTextColorComplete = ContextCompat.getColor(context, R.color.app_drawer_project_name_text_complete);

            if (mActiveProject == null && objects.length > 0) {
                ProjectDetailActivity.this.setActiveProject(objects[0]);
            }
        }

        /**
         * Recycles rows. Flipper child 1 shows the active project as a coloured button, and child
         * 0 shows the other projects as plain labels.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) ProjectDetailActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.project_list_item_row, null);
            }

            Project project = getItem(position);

            TextView label = (TextView) v.findViewById(R.id.project_list_item_row_project_title);
            ViewGroup border = (ViewGroup) v.findViewById(R.id.project_list_item_row_border);

            ViewFlipper flipper = (ViewFlipper) v.findViewById(R.id.project_list_item_view_flipper);
            RoundedTextButton selectedButton = (RoundedTextButton) v.findViewById(R.id.project_list_item_selected_item);

            if (mActiveProject != null && mActiveProject.getId() == project.getId()) {

                flipper.setDisplayedChild(1);

                selectedButton.setText(project.getName());
                selectedButton.setBackgroundResource(R.drawable.project_selected_background);
                selectedButton.setBackgroundPressedColor(
                        mActiveProject.getSignatureColor(),
                        ColorHelper.makeDarkerColor(mActiveProject.getSignatureColor()));
            } else {
                flipper.setDisplayedChild(0);

                label.setText(project.getName());

                // Projects with no assigned tasks get the lighter text colour and a light grey
                // border; the others get the normal colour and a grey border.
                if (project.getAssignedTaskCount() == 0) {
                    label.setTextColor(mProjectNameTextColorComplete);
                    TileHelper.setTileBackgroundStroke(border, mBorderStrokeWidth, mLightGreyBorderColor);
                } else {
                    label.setTextColor(mProjectNameTextColor);
                    TileHelper.setTileBackgroundStroke(border, mBorderStrokeWidth, mGreyBorderColor);
                }
            }

            return v;
        }

    }

    /**
     * Task list adapter. It keeps the caller's list by reference, and setItems replaces that list
     * without notifying, so callers follow it with notifyDataSetChanged.
     */
    protected class AssignedTaskAdapter extends BaseAdapter {
        private Context mContext;
        private List<AssignedTask> mItems;

        public AssignedTaskAdapter(Context context, int textViewResourceId,
                                   List<AssignedTask> objects) {
            mItems = objects;
            mContext = context;
        }

        public void setItems(List<AssignedTask> items) {
            mItems = items;
        }

        public int getCount() {
            return mItems.size();
        }

        public Object getItem(int position) {
            return mItems.get(position);
        }

        /**
         * Row ids are just positions, so they change whenever the list changes.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Styles a task row by state. Open tasks show the deadline and use the signature colour
         * for the name and border, while expired or completed tasks hide the deadline and get a
         * grey border and a different minimum height. The status icon then comes from the task's
         * entries, with a check mark as the fallback for completed tasks.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) ProjectDetailActivity.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.project_task_row, null);
            }

            AssignedTask assignedTask = (AssignedTask) getItem(position);
            TextView name = (TextView) v.findViewById(R.id.project_task_row_task_name);
            TextView expiryTime = (TextView) v.findViewById(R.id.project_task_row_expiry_time);
            TextView deadlineLabel = (TextView) v.findViewById(R.id.project_task_row_deadline_label);

            name.setText(assignedTask.getTitle());

            ViewGroup container = (ViewGroup) v.findViewById(R.id.project_task_row_container);

            IconTextView newMessageIcon = (IconTextView) v.findViewById(R.id.project_task_row_new_message_icon);
            if (assignedTask.hasUnreadMessages()) {
                newMessageIcon.setVisibility(View.VISIBLE);
                newMessageIcon.setTextColor(mActiveProject.getSignatureColor());
            } else {
                newMessageIcon.setVisibility(View.GONE);
            }

            IconTextView statusIcon = (IconTextView) v.findViewById(R.id.project_task_row_status_icon);

            // Expired and completed tasks share one style; the completed check mark chosen below
            // is the only thing that tells them apart.
            if ((assignedTask.hasExpired() || assignedTask.hasBeenCompleted())) {
                // expired (and maybe completed) item
                expiryTime.setVisibility(View.GONE);
                deadlineLabel.setVisibility(View.GONE);

                statusIcon.setTextColor(ContextCompat.getColor(mContext, R.color.task_time_remaining));
                name.setTextColor(mProjectTextExpiredColor);

                TileHelper.setTileBackgroundStroke(container, mBorderStrokeWidth, mGreyBorderColor);
                container.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.project_task_row_height_expired));
            } else {
                // normal item
                expiryTime.setVisibility(View.VISIBLE);
                deadlineLabel.setVisibility(View.VISIBLE);

                expiryTime.setText(assignedTask.getFormattedDeadline());
                statusIcon.setTextColor(ContextCompat.getColor(mContext, R.color.task_time_remaining));
                name.setTextColor(mActiveProject.getSignatureColor());
                TileHelper.setTileBackgroundStroke(container, mBorderStrokeWidth, mActiveProject.getSignatureColor());
                container.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.project_task_row_height_normal));
            }

            // the entry state icon takes priority over the completed check mark
            Entry[] relatedEntries = mEntryDbAdapter.fetchForAssignedTask(assignedTask.getId());

            int icon = getIconTextResourceFromEntries(relatedEntries);

            // Resource ids are positive, so 0 from the helper means no entry state calls for an
            // icon.
            if (icon > 0) {
                statusIcon.setVisibility(View.VISIBLE);
                statusIcon.setText(icon);
                statusIcon.setTextColor(mActiveProject.getSignatureColor());
            } else {
                if (assignedTask.hasBeenCompleted()) {
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setText(R.string.fa_check);
                    statusIcon.setTextColor(ContextCompat.getColor(mContext, R.color.project_list_check_mark));
                } else {
                    // clear in case it was changed (after an uploading step,
                    // likely)
                    statusIcon.setText("");
                    statusIcon.setVisibility(View.GONE);
                }
            }

            return v;
        }

        /**
         * Returns the icon resource for the most urgent entry state. An uploading entry wins at
         * once; then incomplete or failed (priority 0), paused (1) and waiting for confirmation
         * (2) follow. A lower priority number can replace a higher one, never the reverse.
         */
        private int getIconTextResourceFromEntries(Entry[] relatedEntries) {
            int icon = 0;
            int iconPriority = Integer.MAX_VALUE;

            for (Entry entry : relatedEntries) {
                if (entry.isUploading()) {
                    // most important, quit the loop
                    return R.string.fa_cloud_upload;
                } else if (entry.getState() == Entry.STATE_INCOMPLETE
                        || entry.getState() == Entry.STATE_FAILED) {
                    // next most important
                    icon = R.string.fa_exclamation_triangle;
                    // This branch sets priority 0 without a check, so later paused or waiting
                    // entries cannot replace it. Example: entries waiting, paused, failed give
                    // clock, then triangle at 1, then triangle at 0; failed followed by waiting
                    // stays triangle.
                    iconPriority = 0;
                } else if (entry.getState() == Entry.STATE_PAUSED && iconPriority > 1) {
                    // next most important
                    icon = R.string.fa_exclamation_triangle;
                    iconPriority = 1;
                } else if (entry.getState() == Entry.STATE_WAITING_FOR_CONFIRMATION && iconPriority > 2) {
                    // next most important
                    icon = R.string.fa_clock_o;
                    iconPriority = 2;
                }
            }

            // An empty array, or entries in none of these states, returns 0.
            return icon;
        }

    }

    /**
     * Background refresh. The constructor puts the controls in the refreshing state on the UI
     * thread, and doInBackground downloads projects, the active project's tasks and then messages,
     * each step only after the previous one succeeded. onPostExecute re-enables the controls and
     * rebinds the screen.
     */
    private class AssignedTaskListRefreshTask extends AsyncTask<Void, Void, AssignedTask[]> {
        private boolean mReportFailure;
        /**
         * Set when the previously active project is missing from the downloaded list;
         * onPostExecute then shows a dialog titled with mOldProjectName.
         */
        private boolean mDisplayProjectRemovedDialog;
        private String mOldProjectName;
        /**
         * Holds the result of the last download step attempted; a false value makes onPostExecute
         * leave the current lists untouched.
         */
        private boolean mDownloadOk = false;
        /**
         * Stays null when the project download fails, and onPostExecute returns before using it in
         * that case.
         */
        private Project[] mAllProjects;
        private Context mContext;
        private NetworkingModule networkingModule;

        public AssignedTaskListRefreshTask(boolean reportFailure, NetworkingModule networkingModule) {
            mContext = ProjectDetailActivity.this.getBaseContext();
            mRefreshButtonText.setText(R.string.refreshing_tasks);

            mFooterRefreshIcon.setVisibility(View.VISIBLE);
            mFooterRefreshIcon.startAnimation(AnimationUtils.loadAnimation(
                    ProjectDetailActivity.this, R.anim.rotate_clockwise));
            mReportFailure = reportFailure;
            // Both refresh controls stay disabled until mRefreshCount drops back to 0 in
            // onPostExecute.
            mRefreshButtonText.setEnabled(false);
            mRefreshButtonClickArea.setEnabled(false);
            this.networkingModule = networkingModule;
        }

        @Override
        protected void onPreExecute() {
            // Runs synchronously inside execute() on the UI thread, so the count rises before the
            // background work starts.
            mRefreshCount++;
        }

        @Override
        protected AssignedTask[] doInBackground(Void... params) {
            // Runs off the UI thread; this boolean decides whether any of the later steps run.
            mDownloadOk = new ProjectManager(mContext, networkingModule).downloadAndCreate();

            if (mDownloadOk) {
                mAllProjects = mProjectDbAdapter.fetchAll("",
                        "project_position ASC, project_id DESC");

                // make sure we get a project to set as current if one is not
                // set already

                // if one is currently selected, and it's no longer
                // on the new list of projects - null it
                if (mActiveProject != null) {
                    // Example: the active project has id 7 and the downloaded ids are 3 and 9.
                    // found stays false, the name is kept for the dialog, and project 3, first in
                    // position order, becomes active.
                    boolean found = false;
                    for (Project project : mAllProjects) {
                        if (mActiveProject.getId() == project.getId()) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        // can't find the selected project, so
                        // remove the selection after storing
                        // it's name
                        mOldProjectName = mActiveProject.getName();
                        mDisplayProjectRemovedDialog = true;
                        // Replaced at once, so the list drawn on the UI thread does not meet a
                        // null project while others remain.
                        if (mAllProjects.length > 0) {
                            // setActiveProject also stores the id and posts the colour change to
                            // the UI thread.
                            setActiveProject(mAllProjects[0]);
                        } else {
                            mActiveProject = null;
                        }
                    }
                }

                // now if this is null, grab the first one
                if (mActiveProject == null && mAllProjects.length > 0) {
                    // Reached when nothing was selected before the download; with an empty list,
                    // mActiveProject stays null and onPostExecute shows the empty state.
                    setActiveProject(mAllProjects[0]);
                }

                // With no project, the task download is skipped and mDownloadOk keeps the project
                // step's true value.
                if (mActiveProject != null) {
                    // download this project's tasks
                    mDownloadOk = new AssignedTaskManager(
                            mContext, networkingModule).downloadAndCreate(mActiveProject.getId());
                }

                // then download messages
                if (mDownloadOk) {
                    // Messages are downloaded with the activity itself as context, unlike the two
                    // managers above, which get the base context.
                    mDownloadOk = new MessagingManager(ProjectDetailActivity.this, networkingModule).downloadAndCreate();
                }
            }

            // Open tasks are read from the database whether or not the downloads succeeded.
            return new AssignedTaskDbAdapter().fetchOpen();
        }

        @Override
        protected void onPostExecute(AssignedTask[] openTasks) {
            super.onPostExecute(openTasks);

            // Decremented first, so the checks below can tell whether other refreshes are still
            // running.
            mRefreshCount--;

            // Only the last refresh to finish stops the spinners and re-enables the controls; an
            // earlier one leaves them in the refreshing state.
            if (mRefreshCount == 0) {
                mRefreshButtonClickArea.setEnabled(true);
                mRefreshButton.clearAnimation();
                mRefreshButtonText.setEnabled(true);
                mFooterRefreshIcon.clearAnimation();
                mFooterRefreshIcon.setVisibility(View.GONE);
            }

            // Any failed step returns here before the drawer or task list are rebound, so the
            // screen keeps what the last successful refresh showed.
            if (!mDownloadOk) {
                mRefreshButtonText.setText(R.string.refresh_resume_tasks);

                if (mReportFailure) {
                    updateLastRefreshTime(true);
                }

                // just leave the previous list there

                return;
            }

            if (mRefreshCount == 0) {
                // While another refresh is still running, the stored refresh time and the footer
                // text wait for that one to finish.
                ProjectHelper.setLastRefreshTime(mContext, System.currentTimeMillis());

                mRefreshButtonText.setText(R.string.refresh_resume_tasks);

                updateLastRefreshTime(false);
            }

            // The dialog is skipped when the activity is finishing or destroyed, since it needs a
            // live activity window.
            if (mDisplayProjectRemovedDialog && !isDestroyedOrFinishing()) {
                new AlertDialog.Builder(ProjectDetailActivity.this)
                        .setTitle(mOldProjectName)
                        .setMessage(R.string.this_project_has_been_removed)
                        .setPositiveButton(R.string.ok, null).create()
                        .show();
            }

            // Messages that MessagingHelper holds as read are sent through MarkAsReadService only
            // when that list is non-empty.
            ArrayList<Integer> messagesToMarkAsRead = MessagingHelper.getMessagesToMark(ProjectDetailActivity.this);
            if (messagesToMarkAsRead.size() > 0) {
                MarkAsReadService.invoke(ProjectDetailActivity.this, messagesToMarkAsRead);
            }

            // populate the list
            configureProjectList(mAllProjects);

            // The drawer was just rebound with the downloaded projects, and its adapter may have
            // picked the first one as active, so this check sees that choice.
            if (mActiveProject != null) {
                mViewFlipper.setDisplayedChild(CONTENT_VIEW);

                // mark the project as updated now that the refresh succeeded
                mActiveProject.setLastUpdated(System.currentTimeMillis());
                // The new lastUpdated is written back through ProjectDbAdapter, so performSetup
                // and the footer read it after a restart.
                mProjectDbAdapter.update(mActiveProject);

                // now get the tasks for the current project
                refreshAssignedTasks();
                refreshColors();
            } else {
                // The empty state is shown only when a successful download leaves no project at
                // all.
                mViewFlipper.setDisplayedChild(NO_CONTENT_VIEW);
            }
        }

    }
}
