package com.calvetec.fieldnotesv3.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calvetec.fieldnotesv3.network.NetworkingModule;

/**
 * Specific log entries from logcat must be filtered by the appropriate tag to see output related to
 * this class example: "adb shell logcat RefreshAssignedTask:v *:s"
 */

public class RefreshAssignedTaskService extends IntentService {

	private NetworkingModule networkingModule = new NetworkingModule();

	// This tag is usually the class name but is shortened since android only allows 23 chars for
	// logcat tags
	private static final String TAG = "RefreshAssignedTask";

	// These extras are passed into the intent when invoking the service
	private static final String EXTRA_PROJECT_ID = "projectId";
	private static final String EXTRA_EXECUTION_DELAY_SECONDS = "delayInSeconds";

	public RefreshAssignedTaskService() {
		super("RefreshAssignedTaskService");
	}

	public RefreshAssignedTaskService(String name) {
		super(name);
	}

	/** Schedules an update of assigned tasks based on a corresponding message being received which
	 * includes a taskId to update.
	 *
	 * @param context used to invoke the service
	 * @param projectId project whose assigned tasks are updated
	 * @param delayInSeconds delay before performing the update
	 */
	public static void updateAssignedTaskAfterDelay(Context context, int projectId, int delayInSeconds) {
		try {
			Intent intent = new Intent(context, RefreshAssignedTaskService.class);
			intent.putExtra(EXTRA_PROJECT_ID, projectId);
			intent.putExtra(EXTRA_EXECUTION_DELAY_SECONDS, delayInSeconds);
			context.startService(intent);
		} catch (IllegalStateException e) {
			// Used to catch exceptions for background services if there are restrictions on them.
		}
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// If the extras are missing, the refresh runs for project 0 with no delay.
		int projectId = intent.getIntExtra(EXTRA_PROJECT_ID, 0);
		int secondsDelay = intent.getIntExtra(EXTRA_EXECUTION_DELAY_SECONDS, 0);

		Log.d(TAG, "Scheduling a task update for project: " + projectId + " in " + secondsDelay + "seconds" );

		try {
			// This runs on the IntentService worker thread. The sleep holds back this intent and
			// any queued behind it, not the UI. For example, a delay of 5 seconds sleeps 5000 ms.
			Thread.sleep(secondsDelay*1000);
		} catch (InterruptedException ignored) {}

		Log.d(TAG, "Requesting project update for project: " + projectId);
		AssignedTaskManager assignedTaskManager = new AssignedTaskManager(this, this.networkingModule);
		// An interrupted sleep is ignored, and the update runs straight away.
		boolean isSuccessful = assignedTaskManager.downloadAndCreate(projectId);

		if (isSuccessful) {
			Log.d(TAG,"Project: " + projectId + " was updated");

			// Broadcasts an update to notify any listeners that a state has changed and tasks should
			// be updated. forceupdate extra signals that a full update graph should be done otherwise
			// only specific items can be invalidated if applicable
			Intent projectUpdatedBroadcast = new Intent("com.calvetec.fieldnotes.UPLOAD_STATE_CHANGED_ACTION");
			// entryId and entryState of -1 tie this broadcast to no particular entry. forceupdate
			// asks listeners to refresh everything.
			projectUpdatedBroadcast .putExtra("forceupdate", true);
			projectUpdatedBroadcast .putExtra("entryId", -1);
			projectUpdatedBroadcast .putExtra("entryState", -1);
			sendBroadcast(projectUpdatedBroadcast );

		} else {
			Log.w(TAG,"Project: " + projectId + " failed to update");
		}
	}
}
