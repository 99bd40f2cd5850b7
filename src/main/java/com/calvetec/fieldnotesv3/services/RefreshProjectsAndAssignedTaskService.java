package com.calvetec.fieldnotesv3.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.calvetec.fieldnotesv3.network.NetworkingModule;
import com.calvetec.fieldnotesv3.util.ProjectHelper;

/**
 * Refreshes the whole project list, then the assigned tasks of the project given in the "id" extra
 * (0 when it is missing).
 */
public class RefreshProjectsAndAssignedTaskService extends IntentService {
	private NetworkingModule networkingModule;
	private static final String TAG = "RefreshProjectsAndATS";

	public RefreshProjectsAndAssignedTaskService() {
		super("RefreshProjectsAndAssignedTaskService");
		this.networkingModule = new NetworkingModule();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int id = intent.getIntExtra("id", 0);

		Log.d(TAG,"== PERFORMING BACKGROUND REFRESH OF ALL PROJECTS ==");

		boolean isSuccessful = false;

		ProjectManager projectManager = new ProjectManager(this,new NetworkingModule());

		// The task refresh is skipped when the project refresh fails.
		isSuccessful = projectManager.downloadAndCreate();

		if (isSuccessful) {
			Log.d(TAG,"== PERFORMING BACKGROUND REFRESH FOR PROJECT: " + id + "==");

			AssignedTaskManager assignedTaskManager = new AssignedTaskManager(this, this.networkingModule);
			isSuccessful = assignedTaskManager.downloadAndCreate(id);
		} else {
			Log.w(TAG, "== BACKGROUND REFRESH FAILED ==");
		}

		if (isSuccessful) {
			Log.d(TAG,"== PROJECT: " + id + " WAS UPDATED ==");

			// The refresh time is recorded only when both the project and the task steps succeed.
			ProjectHelper.setLastRefreshTime(this, System.currentTimeMillis());

			// Broadcasts an update to notify any listeners that a state has changed and tasks should
			// be updated. forceupdate extra signals that a full update graph should be done otherwise
			// only specific items can be invalidated if applicable
			Intent projectUpdatedBroadcast = new Intent("com.calvetec.fieldnotes.UPLOAD_STATE_CHANGED_ACTION");
			projectUpdatedBroadcast .putExtra("forceupdate", true);
			projectUpdatedBroadcast .putExtra("entryId", -1);
			projectUpdatedBroadcast .putExtra("entryState", -1);
			sendBroadcast(projectUpdatedBroadcast );

		} else {
			Log.w(TAG,"== PROJECT REFRESH FAILED ==");
		}
	}
}
