/*
 * Shows how to log in for one assigned task: a URL and a code fetched in the background, shown on
 * a ViewFlipper that switches between loading, content and error children. onCreate reads the
 * Project and taskId from the intent, loads the task from the database, tints the header and
 * buttons with the project's signature color, and starts loader 0. That loader, LoginInfoLoader,
 * calls LoginInfoManager off the main thread. onLoadFinished shows the content for a result and
 * the error view for null, and retry restarts the same loader. The email-link button starts
 * RequestEmailLinkService and shows a spinner until an EmailCompletedEvent arrives on the bus,
 * which the activity listens to only while resumed.
 */
package com.calvetec.fieldnotesv3.ui.login;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.data.api.ApiLoginInformation;
import com.calvetec.fieldnotesv3.db.AssignedTask;
import com.calvetec.fieldnotesv3.db.AssignedTaskDbAdapter;
import com.calvetec.fieldnotesv3.db.Project;
import com.calvetec.fieldnotesv3.event.EmailCompletedEvent;
import com.calvetec.fieldnotesv3.services.LoginInfoManager;
import com.calvetec.fieldnotesv3.services.RequestEmailLinkService;
import com.calvetec.fieldnotesv3.ui.base.BaseActivity;
import com.calvetec.fieldnotesv3.util.ColorHelper;
import com.calvetec.fieldnotesv3.util.EventBus;
import com.calvetec.fieldnotesv3.util.ProjectImageRetriever;
import com.calvetec.fieldnotesv3.widgets.HeadingImage;
import com.calvetec.fieldnotesv3.widgets.IconTextView;
import com.calvetec.fieldnotesv3.widgets.RoundedTextButton;
import com.squareup.otto.Subscribe;

public class HowToLoginActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<ApiLoginInformation> {
    /**
     * These are child indexes for mViewFlipper.setDisplayedChild, so they must match the order of
     * the flipper's children in the layout.
     */
    private static final int VIEW_LOADING = 0;
    private static final int VIEW_CONTENT = 1;
    private static final int VIEW_ERROR = 2;

    private ViewFlipper mViewFlipper;
    private ProgressBar mEmailProgress;
    private TextView mUrl;
    private TextView mLoginCode;
    private AssignedTask mAssignedTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_login);

        View headingBackground = findViewById(R.id.activity_how_to_login_heading_background);
        HeadingImage headerImage = (HeadingImage) findViewById(R.id.activity_how_to_login_header_image);
        RoundedTextButton emailLinkButton = (RoundedTextButton) findViewById(R.id.activity_how_to_login_email_link_button);
        TextView title = (TextView) findViewById(R.id.activity_how_to_login_title);
        RoundedTextButton retryButton = (RoundedTextButton) findViewById(R.id.activity_how_to_login_retry_button);
        ImageView logoImage = (ImageView) findViewById(R.id.project_task_list_header_logo);
        TextView brandName = (TextView) findViewById(R.id.activity_how_to_login_brand_name);
        mEmailProgress = (ProgressBar) findViewById(R.id.activity_how_to_login__email_progress_indicator);
        mViewFlipper = (ViewFlipper) findViewById(R.id.activity_how_to_login_view_flipper);
        mUrl = (TextView) findViewById(R.id.activity_how_to_login_url);
        mLoginCode = (TextView) findViewById(R.id.activity_how_to_login_code);

        // The Project comes as a Parcelable extra. Its signature color and image URLs style the
        // header, the buttons and the logo.
        final Project project = getIntent().getParcelableExtra("Project");

        // taskId selects the assigned task whose id is later given to the email service and to the
        // loader.
        int taskId = getIntent().getExtras().getInt("taskId");
        mAssignedTask = new AssignedTaskDbAdapter().fetchById(taskId);

        ProjectImageRetriever imageRetriever = ProjectImageRetriever.getInstance(this);

        title.setTextColor(project.getSignatureColor());

        IconTextView backButton = (IconTextView) findViewById(R.id.activity_how_to_login_back_button);
        backButton.setAllWithStateListDrawable(Color.WHITE, project.getSignatureColor());
        ViewGroup backButtonClickArea = (ViewGroup) findViewById(R.id.activity_how_to_login_back_button_click_area);
        // The back area and the system back key share onBackPressed, so both close with the
        // slide-out animation.
        backButtonClickArea.setOnClickListener(view -> onBackPressed());

        emailLinkButton.setBackgroundPressedColor(project.getSignatureColor(), ColorHelper.makeDarkerColor(project.getSignatureColor()));
        emailLinkButton.setOnClickListener(view -> {
            // The spinner is shown here and is hidden only by onEmailCompleted.
            mEmailProgress.setVisibility(View.VISIBLE);
            RequestEmailLinkService.invoke(HowToLoginActivity.this, mAssignedTask.getId());
        });

        retryButton.setBackgroundPressedColor(project.getSignatureColor(), ColorHelper.makeDarkerColor(project.getSignatureColor()));
        retryButton.setOnClickListener(view -> {
            // The view switches back to loading before restartLoader, which drops the old result
            // and runs loadInBackground again.
            mViewFlipper.setDisplayedChild(VIEW_LOADING);
            getSupportLoaderManager().restartLoader(0, null, HowToLoginActivity.this);
        });

        headingBackground.setBackgroundColor(project.getSignatureColor());

        // The task's own picture takes priority. The project image is used when the task URL is
        // null or empty.
        if(! TextUtils.isEmpty(mAssignedTask.getPictureUrl())) {
            imageRetriever.setHeadingAndBlurImage(mAssignedTask.getPictureUrl(), headerImage, null);
        } else {
            imageRetriever.setHeadingAndBlurImage(project.getImageUrl(), headerImage, null);
        }

        imageRetriever.setLogoImage(project.getBrandLogoUrl(), logoImage, brandName);

        // initLoader reuses an existing loader 0 if one is already running for this activity,
        // rather than starting a second fetch.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity is registered only between onResume and onPause, so an EmailCompletedEvent
        // posted while it is paused is not received here.
        EventBus.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        finish();
        // Called after finish so that the closing transition uses the right-slide animations.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Subscribe
    public void onEmailCompleted(EmailCompletedEvent emailCompletedEvent) {
        // Otto calls subscribers on the thread that posted the event, so the view change is moved
        // to the UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEmailProgress.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public Loader<ApiLoginInformation> onCreateLoader(int id, Bundle args) {
        // Every initLoader and restartLoader call uses id 0, so this always builds the loader for
        // the current task.
        return new LoginInfoLoader(this, mAssignedTask.getId());
    }

    @Override
    public void onLoadFinished(Loader<ApiLoginInformation> loader, ApiLoginInformation loginInformation) {
        // A null result means the fetch threw or returned nothing, and the error child with the
        // retry button is shown.
        if(loginInformation == null)
        {
            mViewFlipper.setDisplayedChild(VIEW_ERROR);
        }
        else {
            mUrl.setText(loginInformation.getUrl());
            mLoginCode.setText(loginInformation.getCode());
            mViewFlipper.setDisplayedChild(VIEW_CONTENT);
        }
    }

    @Override
    public void onLoaderReset(Loader<ApiLoginInformation> loader) {

    }

    private static class LoginInfoLoader extends AsyncTaskLoader<ApiLoginInformation> {
        /**
         * Holds the last delivered result, which lets onStartLoading skip a fetch once data
         * exists.
         */
        private ApiLoginInformation mLoginInfo;
        private int mAssignedTaskId;
        private Context mContext;

        public LoginInfoLoader(Context context, int assignedTaskId) {
            super(context);
            mAssignedTaskId = assignedTaskId;
            mContext = context;
        }


        @Override
        public ApiLoginInformation loadInBackground() {
            // Runs on the loader's background thread, and any exception from the fetch is turned
            // into a null result.
            LoginInfoManager loginInfoManager = new LoginInfoManager(mContext);

            try {
                return loginInfoManager.getLoginInformation(mAssignedTaskId);
            } catch (Exception e) {
                // A null result makes the activity show the error view
            }
            return null;
        }

        @Override
        public void deliverResult(ApiLoginInformation data) {
            // The result is cached even when the loader is stopped, but it is passed on to
            // onLoadFinished only while the loader is started.
            mLoginInfo = data;

            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        @Override
        protected void onStartLoading() {
            // Fetches on the first start or after a content change. Because a failed fetch caches
            // null, each later start tries again.
            if (takeContentChanged() || mLoginInfo == null) {
                forceLoad();
            }
        }
    }
}
