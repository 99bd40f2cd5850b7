package com.calvetec.fieldnotesv3.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calvetec.fieldnotesv3.config.Config;
import com.calvetec.fieldnotesv3.data.DeviceInfo;
import com.calvetec.fieldnotesv3.data.api.ApiAssignedTask;
import com.calvetec.fieldnotesv3.data.api.ApiAssignedTasks;
import com.calvetec.fieldnotesv3.db.AssignedTask;
import com.calvetec.fieldnotesv3.db.AssignedTaskDbAdapter;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.db.UploadedShardDbAdapter;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.network.NetworkingModule;
import com.calvetec.fieldnotesv3.util.LoginHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Performs synchronous network operations against the Assigned Task API. This class is meant to be
 * called from several different background services and should not be run on the UI thread. It
 * will fail on the main thread with a NetworkOnMainThreadException.
 */
public class AssignedTaskManager extends ApiManager {
    private static final String TAG = "AssignedTaskManager";

    private EntryDbAdapter entryDbAdapter;
    private UploadedShardDbAdapter uploadedSharedDbAdapter;
    /**
     * Snapshot of all local assigned task ids taken at the start of each downloadAndCreate.
     * createAssignedTasks uses it to choose between update and create.
     */
    private ArrayList<Integer> existingIds;

    private Context context;
    private User user;
    private NetworkingModule networkingModule;

    public AssignedTaskManager(Context context, NetworkingModule networkingModule) {
        this.context = context;
        user = User.getInstance(context);
        entryDbAdapter = new EntryDbAdapter();
        uploadedSharedDbAdapter = new UploadedShardDbAdapter();
        this.networkingModule = networkingModule;
    }

    /**
     * Performs synchronous assigned task download and database creation.
     * @return boolean for success or failure
     */
    public boolean downloadAndCreate(int projectId) {
        // Taken before the request so that tasks already stored are updated rather than inserted
        // again.
        existingIds = new AssignedTaskDbAdapter().fetchAllIds();
        try {
            User user = User.getInstance( context);
            Log.i("FieldNotes", "Retrieving assigned tasks for user: " + user.getEmail());
            Call<ApiAssignedTasks> result = networkingModule.tasksApi().assignedTasks(projectId,
                    user.getApiKey(), Config.sResourceLangCode, Config.sAppVersion,
                    new DeviceInfo().getJsonString());
            Response<ApiAssignedTasks> response = result.execute();
            if (response.isSuccessful()) {
                ApiAssignedTasks assignedTasks = response.body();
                createAssignedTasks(assignedTasks);
                return true;
            } else {
                // the request may have failed because the user is expired or deleted;
                // logout if that's the case
                LoginHelper.logoutOnAuthError( context, response.code());
            }
        } catch(IOException e){
            Log.w("FieldNotes", "Downloading tasks failed.", e);
        }
        return false;
    }

    /**
     * Upserts every received task, reconciles its entries, and then deletes local tasks of the
     * project that are missing from the payload, together with their entries. A null task list
     * counts as empty, so every local task of the project is deleted.
     */
    private void createAssignedTasks(ApiAssignedTasks apiAssignedTasks) {
        AssignedTaskDbAdapter assignedTaskDbAdapter = new AssignedTaskDbAdapter();

        Set<Integer> receivedTaskIds = new HashSet<>();
        if (apiAssignedTasks.getAssignedTaskList() != null) {
            for (ApiAssignedTask task : apiAssignedTasks.getAssignedTaskList()) {
                AssignedTask record = task.createAssignedTask(apiAssignedTasks.getProjectId());
                receivedTaskIds.add(record.getId());
                if (existingIds.contains(record.getId())) {
                    record.setHasBeenViewed(assignedTaskDbAdapter.fetchById(record.getId()).hasBeenViewed());
                    assignedTaskDbAdapter.update(record);
                } else {
                    assignedTaskDbAdapter.create(record);
                }
                /**
                 * AssignedTasks have a list of all Entries for each task. This code kicks off the
                 * download for each entry that is needed to be downloaded from the device. Entries
                 * received are also cleared out of the cache that contains uploads with pending
                 * chunks to be uploaded.
                 */
                for (Integer entryId : record.getEntriesCompleted()) {
                    // A missing local entry is always downloaded. An entry in state 102 is
                    // skipped. An entry in state 101 is set to 102 and its shards are cleared
                    // without a download. Any other state is set to 102, has its shards cleared,
                    // and is downloaded.
                    boolean downloadNeeded = true;
                    Entry entry = entryDbAdapter.fetchByEntryId(entryId);
                    if (entry != null) {
                        if (entry.getState() != Entry.STATE_ENTRY_COMPLETE) {
                            if (entry.getState() == Entry.STATE_UPLOAD_COMPLETE) {
                                downloadNeeded = false;
                            }
                            entry.setState(Entry.STATE_ENTRY_COMPLETE);
                            entryDbAdapter.updateEntry(entry);
                            uploadedSharedDbAdapter.clearShards(entryId);
                        } else {
                            downloadNeeded = false;
                        }
                    }

                    // Each entry is downloaded by its own EntryDownloader request. The downloader
                    // skips the entry if it is already in state 102 when the request runs.
                    if (downloadNeeded) {
                        Intent downloadEntryIntent =
                                new Intent(context, EntryDownloader.class);
                        downloadEntryIntent.putExtra("entryId", entryId);
                        downloadEntryIntent.putExtra("taskId", record.getId());
                        context.startService(downloadEntryIntent);
                    }
                }
                /**
                 * Failed entry ids from the AssignedTask model are marked as failed locally.
                 */
                for (Integer entryId : record.getEntriesFailed()) {
                    // Entries the server lists as failed are set to state 4 by entry id.
                    entryDbAdapter.updateEntryStateByEntryId(entryId, 4);
                }
            }
        }

        /**
         * Scan local Assigned Task records and remove any that were not included in the payload.
         */
        for (AssignedTask task : assignedTaskDbAdapter.fetchByProjectId(apiAssignedTasks.getProjectId())) {
            if (!receivedTaskIds.contains(task.getId())) {
                assignedTaskDbAdapter.deleteAssignedTaskById(task.getId());
                entryDbAdapter.deleteAllEntriesForTask(task.getId());
            }
        }
    }

    /**
     * Reports a view on a new thread and returns immediately. Does nothing if the task is already
     * marked viewed. The flag is saved only after a successful response, and every error is
     * ignored, so a later call on the still-unviewed task sends the request again.
     */
    public void notifyAssignedTaskViewed(final AssignedTask assignedTask) {
        if ( !assignedTask.hasBeenViewed() ) {
            Thread notifyViewed = new Thread() {
                @Override
                public void run() {
                    try {
                        User user = User.getInstance(context);
                        Response<?> response =
                                networkingModule.tasksApi().viewed(assignedTask.getId(),
                                        networkingModule.getCommonParameters(user)).execute();
                        if ( response.isSuccessful()) {
                            assignedTask.setHasBeenViewed(true);
                            new AssignedTaskDbAdapter().update(assignedTask);
                        }
                    } catch(Exception e) {
                    }
                }
            };
            notifyViewed.start();
        }

    }


}
