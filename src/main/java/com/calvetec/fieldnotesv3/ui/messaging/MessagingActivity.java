/*
 * Shows the chat messages of one assigned task, read through a cursor loader from the local
 * message store, and lets the user send new ones. performSetup takes the task and project from one
 * of three kinds of intent: an fnc-scheme data URI, a push notification extra, or plain taskId and
 * Project extras. It finishes the screen when the task can't be found, and onCreate also finishes
 * it when no project was set. loadMessages restarts loader 0, may start a server download and
 * clears the task's unread flag, while the loader marks the shown messages read and queues server
 * updates for them. mAlive is set in onResume and cleared in onPause, and it bounds the download
 * retry loop; event bus updates for this task restart the loader.
 */
package com.calvetec.fieldnotesv3.ui.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bugsnag.android.Bugsnag;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.db.AssignedTask;
import com.calvetec.fieldnotesv3.db.AssignedTaskDbAdapter;
import com.calvetec.fieldnotesv3.db.Message;
import com.calvetec.fieldnotesv3.db.MessageDbAdapter;
import com.calvetec.fieldnotesv3.db.Project;
import com.calvetec.fieldnotesv3.db.ProjectDbAdapter;
import com.calvetec.fieldnotesv3.messaging.MarkAsReadService;
import com.calvetec.fieldnotesv3.messaging.MessageInfo;
import com.calvetec.fieldnotesv3.messaging.MessagingHelper;
import com.calvetec.fieldnotesv3.messaging.NewMessageAvailableEvent;
import com.calvetec.fieldnotesv3.network.NetworkingModule;
import com.calvetec.fieldnotesv3.services.MessagingManager;
import com.calvetec.fieldnotesv3.ui.assignedtask.AssignedTaskDetailActivity;
import com.calvetec.fieldnotesv3.ui.base.BaseActivity;
import com.calvetec.fieldnotesv3.util.ColorHelper;
import com.calvetec.fieldnotesv3.util.EventBus;
import com.calvetec.fieldnotesv3.util.TileHelper;
import com.calvetec.fieldnotesv3.widgets.IconTextView;
import com.calvetec.fieldnotesv3.widgets.RoundedTextButton;
import com.squareup.otto.Subscribe;

import io.boxcar.push.Boxcar;
import io.boxcar.push.model.BXCNotification;
import io.boxcar.push.model.BXCTrackNotification;

import java.util.ArrayList;

public class MessagingActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "MessagingActivity";

	/**
	 * Typing exactly this text in the message box throws a RuntimeException before anything is
	 * sent (see checkForCrashTestMessage).
	 */
	private static final String MAGIC_WORD_CRASH = "fishcakery";
	/**
	 * Typing exactly this text reports a handled exception to Bugsnag, and the text is then sent
	 * as a normal message.
	 */
	private static final String MAGIC_WORD_REPORT_HANDLED = "toothpasteish";

	/**
	 * Intent extra keys read by performSetup; both count as false when absent.
	 */
	public static String EXTRA_SHOW_TASK_TITLE = "show_task_title";
	public static String EXTRA_SHOW_GO_TO_TASK = "show_go_to_task";

	@BindView(R.id.toolbar)
	Toolbar toolBar;
	@BindView(R.id.activity_messaging_list)
	ListView messageList;
	@BindView(R.id.write_message)
	EditText writeMessageText;
	@BindView(R.id.bottom_divider)
	View bottomDivider;
	@BindView(R.id.messages_bottom_panel)
	ViewGroup messagesBottomPanel;
	@BindView(R.id.empty_text_frame)
	FrameLayout emptyTextFrame;

	private AssignedTask mAssignedTask;
	private Project mProject;
	private MessageAdapter mAdapter;
	/**
	 * -1 when the extras carry no taskId, and loadMessages then does nothing; the push path
	 * defaults to 0 instead.
	 */
	private int mTaskId;

	/**
	 * Touch position at ACTION_DOWN, compared with the ACTION_UP position in dispatchTouchEvent.
	 */
	private float mOldX;
	private float mOldY;
	/**
	 * Horizontal distance in pixels that a swipe must exceed to close the screen.
	 */
	private int mMinSwipeDistanceBackToProject;
	private int mBorderStrokeWidth;
	/**
	 * True while the activity is resumed; LoadMessagesTask loops while it holds and clears it
	 * itself after a successful download.
	 */
	private boolean mAlive;
	/**
	 * Set by the first onLoadFinished, so the list jumps to the last message only once per
	 * activity instance, even across new intents.
	 */
	private boolean mHasLoadedData;

	private ViewGroup mFooterContainer;
	private IconTextView mRefreshingIcon;
	private RoundedTextButton viewTaskButton;

	/**
	 * One module shared by every send and load task this activity starts.
	 */
	private NetworkingModule networkingModule;

	public MessagingActivity() {
        networkingModule = new NetworkingModule();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messaging);
		// Must follow setContentView, because binding searches the window's decor view for the
		// annotated views.
		ButterKnife.bind(this);

		setSupportActionBar(toolBar);
		// The up arrow this enables is handled in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mMinSwipeDistanceBackToProject = this.getResources().getDimensionPixelSize(R.dimen.minimum_swipe_back_to_project);
		mBorderStrokeWidth = this.getResources().getDimensionPixelSize(R.dimen.rounded_border_stroke_width_thin);

		//Add a footer to the list that will have the loading circle and show we are loading
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footer = inflater.inflate(R.layout.messaging_list_loading_footer, null, false);
		mFooterContainer = (ViewGroup) footer.findViewById(R.id.message_list_loading_footer_frame);
		mRefreshingIcon = (IconTextView) footer.findViewById(R.id.messaging_list_loading_footer_refresh_icon);
		viewTaskButton = (RoundedTextButton) footer.findViewById(R.id.view_task_button);
		// The footer is added once, is not selectable, and is reused by onNewIntent; only its
		// inner frame is hidden until LoadMessagesTask shows it.
		messageList.addFooterView(footer, null, false);
		mFooterContainer.setVisibility(View.GONE);

		// performSetup may call finish and return early, leaving mProject null.
		performSetup(getIntent());
		// A link to a project that is not stored, or a push without one, closes the screen.
		if (mProject == null) {
			finish();
			return;
		}

        viewTaskButton.setBackgroundPressedColor(mProject.getSignatureColor(), ColorHelper.makeDarkerColor(mProject.getSignatureColor()));
        // Opens the task detail with the same taskId and Project extras this screen accepts, and
        // finishes this screen so it doesn't stay behind it.
        viewTaskButton.setOnClickListener(clickedView -> {
            if (mAssignedTask != null) {
                Intent intent = new Intent(this, AssignedTaskDetailActivity.class);
                intent.putExtra("taskId", mAssignedTask.getId());
                intent.putExtra("Project", mProject);
                finish();
                startActivity(intent);
            }
        });
	}


	@Override
	protected void onNewIntent(Intent intent) {
		// Runs the whole setup again for the new intent; mHasLoadedData is not reset, so the list
		// does not jump to the bottom again.
		performSetup(intent);
		loadMessages();
	}

	/** 
	 * Load up extras in intent, get the info we need
	 * @param intent
	 */
	private void performSetup(Intent intent) {
		//Reset data
		mProject = null;

		//From Messaging Notification
		if (intent.getData() != null && intent.getData().getScheme() != null && intent.getData().getScheme().equals("fnc")) {
			// Data URI path: MessagingHelper parses the full URI string into task and project ids,
			// and any exception in parsing or in the task lookup goes to Bugsnag and closes the
			// screen.
			try {
				MessageInfo info = MessagingHelper.getMessageInfo(intent.getDataString());
				mTaskId = info.assignedTaskId;
				try {
					// A missing project, whether returned as null or thrown, closes the screen
					// with no message.
					mProject = new ProjectDbAdapter().fetchById(info.projectId);
					if (mProject == null) {
						finish();
						return;
					}
				} catch (Exception e) {
					//If Project wasn't found, finish
					finish();
					return;
				}
				mAssignedTask = new AssignedTaskDbAdapter().fetchById(mTaskId);
		        // A fresh adapter with no cursor is made on each setup; onLoadFinished attaches it
		        // to the list.
		        mAdapter = new MessageAdapter(this, null);
	
		        if (mAssignedTask == null) {
		        	//Task was not available. Alert user and quit
					Toast.makeText(this, getString(R.string.task_not_available), Toast.LENGTH_SHORT).show();
					finish();
					return;
		        }
			} catch (Exception ex) {
				//Something else went wrong with getting the message data from the uri, report and quit
                Bugsnag.notify(ex);
				finish();
				return;
			}
			// This path starts a server download at once, without checking whether the task is
			// listed as having messages to request. It may run before onResume, so mAlive is set
			// here for its loop.
			mAlive = true;
			new LoadMessagesTask(this, networkingModule).execute();

		//From push notification
		} else {
			// Push path, recognised by a notification parcel in the extras; it is tracked as
			// active with Boxcar before the task is read.
			BXCNotification notification = intent.getParcelableExtra("notification");
			if (notification != null) {
				//Track the push notified
				Boxcar.trackNotification(this, notification, BXCTrackNotification.State.active);
				//Extract objects from extras, references from db
				mTaskId = intent.getIntExtra("AssignedTaskId", 0);
				mAssignedTask = new AssignedTaskDbAdapter().fetchById(mTaskId);
				// The project comes from the intent, not the database, and may be null, in which
				// case onCreate finishes.
				mProject = intent.getParcelableExtra("Project");
		        mAdapter = new MessageAdapter(this, null);

		        if (mAssignedTask == null) {
		        	//Task was not available. Alert user and quit
					Toast.makeText(this, getString(R.string.task_not_available), Toast.LENGTH_SHORT).show();
					finish();
					return;
		        }
			
			//Otherwise opened with task id and project extras
			} else {
				//Extract objects from extras, references from db
				mTaskId = intent.getExtras().getInt("taskId", -1);
				mProject = intent.getParcelableExtra("Project");
				mAssignedTask = new AssignedTaskDbAdapter().fetchById(mTaskId);
		        mAdapter = new MessageAdapter(this, null);
	
		        if (mAssignedTask == null) {
		        	//Task was not available. Alert user and quit
					Toast.makeText(this, getString(R.string.task_not_available), Toast.LENGTH_SHORT).show();
					finish();
					return;
		        }
			}
		}
		// Colors the divider, spinner, toolbar and bottom panel with the project's signature
		// color; without a project they keep their layout colors.
		if (mProject != null) {
			//Stylize with project data
			bottomDivider.setBackgroundColor(mProject.getSignatureColor());
			mRefreshingIcon.setTextColorAndBackground(mProject.getSignatureColor());
			toolBar.setBackground(new ColorDrawable(mProject.getSignatureColor()));
			messagesBottomPanel.setBackgroundColor(mProject.getSignatureColor());
		}
		//Show or hide 'Go To Task' button
		boolean showGoToTask = intent.getBooleanExtra(EXTRA_SHOW_GO_TO_TASK, false);
		viewTaskButton.setVisibility(showGoToTask ? View.VISIBLE : View.GONE);
		//Show chat or title
		boolean showTaskTitle = intent.getBooleanExtra(EXTRA_SHOW_TASK_TITLE, false);
		// Every branch above returns when the task is null, so getTitle is reached only with a
		// task.
		setTitle(showTaskTitle ? mAssignedTask.getTitle() : getString(R.string.chat_title));
        // The listener is replaced on each setup; any editor action with non-empty text sends it,
        // and returning true consumes the action in both cases. The box is cleared only after a
        // successful send.
        writeMessageText.setOnEditorActionListener((v, actionId, event) -> {
            if (writeMessageText.length() > 0) {
                //check for magic word
                checkForCrashTestMessage(writeMessageText.getText().toString());

                new SendMessageTask(networkingModule).execute(writeMessageText.getText().toString());
            } else {
                Toast.makeText(MessagingActivity.this, getString(R.string.text_required), Toast.LENGTH_SHORT).show();
            }
            return true;
        });
	}

	@Override
	protected void onResume() {
		super.onResume();

        // Set before loadMessages so that a download it starts can enter its loop.
        mAlive = true;

        //Listen for incoming messages
        EventBus.getInstance().register(this);

        loadMessages();

	}

	private void loadMessages() {
		// Skips everything when taskId is -1 or no task was found.
		if (mTaskId != -1 && mAssignedTask != null) {
			//Tell the loader to reload the cursor data for the bottom list
			getSupportLoaderManager().restartLoader(0, null, this);

            //Check if we should load latest messages
            if (MessagingHelper.getTasksWithMessagesToRequest(this).contains(mTaskId)) {
                new LoadMessagesTask(this, networkingModule).execute();
            }

			//Make sure that the task says that there are no unread messages
            mAssignedTask.setUnreadMessages(false);
            new AssignedTaskDbAdapter().update(mAssignedTask);
		}
	}

	@Override
	protected void onPause() {
		// Clearing this ends a running LoadMessagesTask after its current attempt or sleep.
		mAlive = false;

		//Stop listening for new messages
		EventBus.getInstance().unregister(this);
		super.onPause();
	}

    /**
     * Sees every touch before the views do and always passes it on. For example, with a threshold
     * of 100 px, a move from x 50 to 200 with a y change of 30 gives xChange 150, which is over
     * 100 and over 30, so the screen closes. A leftward move gives a negative xChange, never
     * greater than yChange (which is at least 0), so only rightward swipes close.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
		//Close activity on swipe right
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN :
                mOldX = ev.getX();
                mOldY = ev.getY();
                break;
            case MotionEvent.ACTION_UP :
            	float xChange = ev.getX() - mOldX;
            	float yChange = Math.abs(ev.getY() - mOldY);
            	//If x coord moved enough and moved more x than y, we go back to view project
                if (Math.abs(xChange) > mMinSwipeDistanceBackToProject && xChange > yChange) {
                	finish();
                	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Called by the Otto bus while registered; the event may arrive off the UI thread, so the
     * restart goes through runOnUiThread, and only the first matching update triggers it.
     */
    @Subscribe
    public void onNewMessageAvailable(NewMessageAvailableEvent event) {
    	Log.d(TAG, "onNewMessageAvailable");
    	//If there is a new message for this task, refresh the list
    	for (NewMessageAvailableEvent.MessageUpdateInfo messageUpdateInfo
				: event.messageUpdates) {
			if (messageUpdateInfo.assignedTaskId == mAssignedTask.getId()) {
			    //yes, change view on uithread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mAssignedTask != null) {
							getSupportLoaderManager().restartLoader(0, null, MessagingActivity.this);
						}
					}
				});
			    break;
			}
		}
    }

	@Override
	public void onBackPressed() {
		// Finishes with the same slide-right animation as the swipe gesture.
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Captures the task id at creation; restartLoader in loadMessages builds a new loader
		// after a new intent.
		return new MessageLoader(this, mAssignedTask.getId());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor);
	 	// The adapter is set again on each load because performSetup may have replaced it.
	 	messageList.setAdapter(mAdapter);
	 	// Shows the empty view when there are no rows; getCount gives 0 for a null cursor too.
	 	emptyTextFrame.setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
		//Scroll to bottom if haven't loaded data yet
		if (!mHasLoadedData) {
			mHasLoadedData = true;
			// Selects the last message, e.g. position 11 for 12 rows.
			messageList.setSelection(mAdapter.getCount() - 1);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's hold on the cursor the loader is about to release.
		mAdapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the up arrow is handled here; other items go to the base class.
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		onBackPressed();
		return true;
	}
	
	/**
	 * Messages with a sender are drawn as incoming: padded on the right, left-aligned, bordered in
	 * the project color, and with an unread marker. Messages without a sender are drawn as sent:
	 * padded on the left, right-aligned, with a grey border. It reads mProject and
	 * mBorderStrokeWidth from the enclosing activity.
	 */
	public class MessageAdapter extends CursorAdapter {

		private LayoutInflater mLayoutInflater;
		private int mTopMargin;
		private int mSideMargin;
        private int mGreyBorderColor;
		
        public MessageAdapter(Context context, Cursor c) {
            super(context, c, 0);
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mSideMargin = context.getResources().getDimensionPixelOffset(R.dimen.message_inset_offset);
            mTopMargin = context.getResources().getDimensionPixelOffset(R.dimen.message_top_margin);
            mGreyBorderColor = ContextCompat.getColor(context, R.color.grey_rounded_border);
        }

        @Override
        public int getCount() {
        	// The adapter starts without a cursor until the first load finishes, so a null cursor
        	// counts as 0 rows.
        	return getCursor() != null ? getCursor().getCount() : 0;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	
        	if (cursor == null || cursor.isClosed()) {
        		return;
        	}
        	
			// The holder was stored by newView, and recycled rows keep it.
			ViewHolder holder = (ViewHolder) view.getTag();
        	
        	Message message = new Message(cursor);
        	holder.messageText.setText(message.getText());
        	//There is a sender, so incoming message
        	if (message.getFromPerson() != null && message.getFromPerson().length() > 0) {
        		holder.messageInfo.setText(message.getFromPerson() + ": " + message.getFormattedDate());
				// Right padding pushes incoming bubbles toward the left edge.
				holder.mOuterMessageFrame.setPadding(0, mTopMargin, mSideMargin, 0);
        		TileHelper.setTileBackgroundStroke(holder.messageFrame, mBorderStrokeWidth, mProject.getSignatureColor());
        		holder.messageText.setGravity(Gravity.TOP | Gravity.LEFT);
        		if (!message.isRead()) {
        			holder.newMessageIcon.setVisibility(View.VISIBLE);
        			holder.newMessageIcon.setBackgroundTintList(ColorStateList.valueOf(mProject.getSignatureColor()));
        		} else {
        			holder.newMessageIcon.setVisibility(View.GONE);
        		}
        		
        	//No sender, so sent from this app
        	} else {
        		holder.messageInfo.setText("(" + message.getFormattedDate() + ")");
				holder.mOuterMessageFrame.setPadding(mSideMargin, mTopMargin, 0, 0);
        		TileHelper.setTileBackgroundStroke(holder.messageFrame, mBorderStrokeWidth, mGreyBorderColor);
        		holder.messageText.setGravity(Gravity.TOP | Gravity.RIGHT);
        		holder.newMessageIcon.setVisibility(View.GONE);
        	}
        }

		@Override
		public Object getItem(int position) {
			// Rows are read straight from the cursor in bindView, so no item object is returned.
			return null;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mLayoutInflater.inflate(R.layout.messaging_list_item, null);
			// The holder caches the five child views so bindView doesn't look them up by id on
			// each bind.
			ViewHolder holder = new ViewHolder();
			holder.messageText = (TextView) view.findViewById(R.id.message_list_item_text);
			holder.mOuterMessageFrame = (FrameLayout) view.findViewById(R.id.message_list_message_outer_frame);
			holder.messageFrame = (LinearLayout) view.findViewById(R.id.message_list_message_frame);
			holder.messageInfo = (TextView) view.findViewById(R.id.message_list_item_info);
			holder.newMessageIcon = (IconTextView) view.findViewById(R.id.message_list_item_new_icon);
			view.setTag(holder);
			return view;
		}
	}
	
	private class ViewHolder {
		TextView messageText;
		FrameLayout mOuterMessageFrame;
		LinearLayout messageFrame;
		TextView messageInfo;
		IconTextView newMessageIcon;
	}
	
	/**
	 * Sends one text for the current task off the UI thread behind a progress dialog. A null
	 * result, from the manager or from any exception, shows a failure dialog; otherwise it clears
	 * the input and reloads.
	 */
	private class SendMessageTask extends AsyncTask<String, Void, Message> { 

		private NetworkingModule networkingModule;

		public SendMessageTask(NetworkingModule networkingModule) {
		    this.networkingModule = networkingModule;
		}

		private MaterialDialog mProgress;
		@Override
		protected void onPreExecute() {
			mProgress = new MaterialDialog.Builder(MessagingActivity.this)
					.content(R.string.sending_message)
					.progress(true, 0)
					.show();
		}

		@Override
		protected Message doInBackground(String... params) {
			MessagingManager messagingManager = new MessagingManager(getApplicationContext(), networkingModule);
			try {
				// params[0] is the editor text; the task id is read when the task runs.
				return messagingManager.sendMessage(mAssignedTask.getId(), params[0]);
			} catch (Exception ex) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Message newMessage) {
			//Progress dialog
			if (mProgress != null && mProgress.isShowing()) {
				// An IllegalArgumentException from dismiss is caught and ignored.
				try {
					mProgress.dismiss();
				} catch (IllegalArgumentException ex) {}
			}
			//If could not create message, show error
			if (newMessage == null) {
				// Any exception while showing the failure dialog is swallowed.
				try {
					new AlertDialog.Builder(MessagingActivity.this)
						.setTitle(R.string.send_message_failed_title)
						.setMessage(R.string.login_check_internet_connection)
						.setPositiveButton(android.R.string.ok, (dialog, button) -> {
                            dialog.dismiss();
                        })
						.show();
				} catch (Exception ex) {
				}
			//Otherwise message created so clear text and reload
			} else {
				writeMessageText.setText("");
				// Restarts the loader so the list is read again, and may start a download.
				loadMessages();
			}
		}
		
	}
	
	/**
	 * Downloads the latest messages while the footer spinner shows. onPostExecute only hides the
	 * spinner; the list is refreshed by the loader, not by this task.
	 */
	private class LoadMessagesTask extends AsyncTask<Void, Void, Boolean> { 

        private MessagingManager messagingManager;

        /**
         * Wait between failed download attempts.
         */
        private static final int RETRY_DELAY_MS = 2000;

        public LoadMessagesTask(Context context, NetworkingModule networkingModule) {
            this.messagingManager = new MessagingManager(context, networkingModule);
        }

        @Override
        protected void onPreExecute() {
			// The rotation starts here and is cleared in onPostExecute.
			mRefreshingIcon.startAnimation(AnimationUtils.loadAnimation(MessagingActivity.this, R.anim.rotate_clockwise));
			mFooterContainer.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;

            // Retries every RETRY_DELAY_MS until one download succeeds or the activity pauses. A success
            // clears mAlive itself to leave the loop. The result is true only if some attempt
            // succeeded.
            while (mAlive == true) {
                if (messagingManager.downloadAndCreate()) {
                    success = true;
                    // Writing the activity's mAlive ends the loop; a later onResume sets it true
                    // again.
                    mAlive = false;
                    Log.d(TAG, "Latest Messages Downloaded OK");
                } else {
                    Log.d(TAG, "DOWNLOAD FAILED");
                    // Sleeps on the background thread, so the UI is not blocked.
                    SystemClock.sleep(RETRY_DELAY_MS);
                }
            }

			// False only if the activity paused before any attempt succeeded; onPostExecute
			// doesn't use the value.
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			mRefreshingIcon.clearAnimation();
			mFooterContainer.setVisibility(View.GONE);
		}
	 }

    /**
     * Empty override, so the base class's new-mail dialog never appears on this screen.
     */
    @Override
    protected void displayNewMailDialog(Intent intent, String message) {
        //Suppress new mail popups on this screen
    }

    /**
     * Static, so it keeps no reference to the activity, only the task id. Loading also marks the
     * task's unread messages as read.
     */
    private static class MessageLoader extends CursorLoader {

		private MessageDbAdapter mMessageDbAdapter = new MessageDbAdapter();
		private int mAssignedTaskId;
		
		public MessageLoader(Context context, int assignedTaskId) {
			super(context);
			mAssignedTaskId = assignedTaskId;
		}
		
		@Override
		public Cursor loadInBackground() {
        	// Runs on the loader's background thread.
        	Cursor cursor = mMessageDbAdapter.fetchForAssignedTaskCursor(mAssignedTaskId);
        	MessageDbAdapter messageDbAdapter = new MessageDbAdapter();
			// On an empty cursor moveToFirst leaves it after the last row, so the loop body never
			// runs.
			cursor.moveToFirst();
			//if any unread, clear and send off to server
			ArrayList<Integer> markedUnreadMessageIds = new ArrayList<Integer>();
			while (!cursor.isAfterLast()) {
				Message message = new Message(cursor);
				if (!message.isRead()) {
					//no from person means is internal message, so just mark as read without server
					if (message.getFromPerson() == null) {
						message.setIsRead(true);
						messageDbAdapter.updateMessage(message);
					} else if (!message.isRead()) {
						markedUnreadMessageIds.add(message.getMessageId());
						message.setIsRead(true);
						messageDbAdapter.updateMessage(message);
					}
					
				}
				cursor.moveToNext();
			}
			//If unread message ids in here, we have to send them off to server to be marked as read
			if (markedUnreadMessageIds.size() > 0) {
				//Start service which will send them off to server for us
				MarkAsReadService.invoke(getContext(), markedUnreadMessageIds);
				//Also mark that task as having no unread messages
				AssignedTaskDbAdapter taskDb = new AssignedTaskDbAdapter();
				AssignedTask task = taskDb.fetchById(mAssignedTaskId);
				task.setUnreadMessages(false);
				taskDb.update(task);
			}
			// Rewinds so the adapter starts reading from the first row.
			cursor.moveToFirst();
			return cursor;
		}
		
	}

	/**
	 * Compares the full text with the two magic words. The first throws a RuntimeException from
	 * the editor listener on the UI thread, where nothing catches it; the second sends a handled
	 * exception to Bugsnag and returns.
	 */
	private void checkForCrashTestMessage(String messageText) {
		if (messageText.equals(MAGIC_WORD_CRASH)) {
			throw new RuntimeException(MAGIC_WORD_CRASH + "caused a crash");
		} else if (messageText.equals(MAGIC_WORD_REPORT_HANDLED)) {
			Bugsnag.notify(new Exception(MAGIC_WORD_REPORT_HANDLED + " Caused a handled exception to be reported"));
		}
	}
}
