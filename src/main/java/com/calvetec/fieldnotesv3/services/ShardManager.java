package com.calvetec.fieldnotesv3.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.calvetec.fieldnotesv3.data.SessionData;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.db.UploadedShardDbAdapter;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.network.NetworkingModule;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * Uploads one entry's file as shards, running one Shard thread per SHA index with at most
 * UPLOAD_THREAD_COUNT threads at once, and returns the final upload status.
 */
public class ShardManager {

    private static final String TAG = "ShardManager";
    public static final int UPLOAD_STATUS_COMPLETE = 0;
    public static final int UPLOAD_STATUS_PAUSED = 1;
    public static final int UPLOAD_STATUS_FAILED = 2;
    private static final int UPLOAD_STATUS_IN_PROGRESS = 10;

    private static final int UPLOAD_THREAD_COUNT = 2;
    private static final int FREQUENCY_OF_SHARD_PROGRESS_UPDATES = 40;

    private final Set<Shard> mActiveShardSet = new HashSet<>();
    private Context mContext;
    private Entry mEntry;
    private long mFileLength;
    private boolean mAlive = true;
    private Semaphore mSemaphore;
    private UploadedShardDbAdapter mUploadedShardDbAdapter;
    /**
     * Starts at 1 so the first shard uploaded this session triggers a progress report; after that
     * a report goes out every FREQUENCY_OF_SHARD_PROGRESS_UPDATES new shards.
     */
    private int mNumberOfShardsBeforeProgress = 1;
    private int mShardsUploaded;
    private int mNumShardsUploadedThisSession;
    private NetworkingModule networkingModule = new NetworkingModule();
    /**
     * Volatile because the pause receiver and shard threads write it while the uploading thread
     * reads it.
     */
    private volatile int mUploadStatus;
    private EntryDbAdapter mEntryDbAdapter;
    private SessionData mSessionData;

    private BroadcastReceiver mEntryPausedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Received pause notification");
            mUploadStatus = UPLOAD_STATUS_PAUSED;
            mAlive = false;
        }
    };

    public ShardManager() {
        mUploadedShardDbAdapter = new UploadedShardDbAdapter();
        mEntryDbAdapter = new EntryDbAdapter();
    }

    /**
     * Blocks until the queue loop ends. Returns COMPLETE, PAUSED or FAILED, or still IN_PROGRESS
     * if the loop ended because the entry stopped uploading or was deleted.
     */
    public int uploadFile(Entry e, Context c, SessionData sessionData) {
        mContext = c;
        mEntry = e;
        mSessionData = sessionData;
        mUploadStatus = UPLOAD_STATUS_IN_PROGRESS;

        // Register the broadcast receiver
        mContext.registerReceiver(mEntryPausedReceiver, new IntentFilter("downloadsPaused"));

        File file = null;
        if (mEntry.getFilePath() != null && mEntry.getFilePath().length() > 0) {
            file = new File(mEntry.getFilePath());
        }

        // mFileLength stays 0 when the path is empty or the file is missing, which makes
        // updateStatus fall back to its fixed percentage.
        if (file != null && file.exists()) {
            mFileLength = file.length();
        }

        processShardQueue();

        try {
            mContext.unregisterReceiver(mEntryPausedReceiver);
        } catch (IllegalArgumentException e1) {
            // don't care if the receiver was already unregistered
        }

        return mUploadStatus;
    }

    /**
     * Each pass takes one permit, and shardComplete or shardFailed gives it back. Once every shard
     * has started, each pass waits for a finishing shard before checking whether the active set is
     * empty. With zero SHAs the first pass reports completion.
     */
    void processShardQueue() {
        int shardId = 0;
        mSemaphore = new Semaphore(UPLOAD_THREAD_COUNT);

        // Check database for this entry to see if it exists, if not then we can stop because it was deleted
        while (mAlive && mEntry.isUploading() && mEntryDbAdapter.fetchById(mEntry.getId()) != null) {
            // First acquire the semaphore so we don't start more than UPLOAD_THREAD_COUNT threads
            try {
                mSemaphore.acquire();
            } catch (InterruptedException ignored) {
            }
            // Checked again after acquiring, because a pause or failure may have arrived while
            // this thread was blocked.
            if (mEntry.isUploading() && mAlive) {
                if (shardId < mEntry.getNumSHAs()) {
                    // Add the next shard to the active shard set and start its thread
                    Shard shard = new Shard(shardId, this, mEntry, mContext.getCacheDir().getPath(), mSessionData);
                    synchronized (mActiveShardSet) {
                        mActiveShardSet.add(shard);
                    }
                    shard.setName("Shard " + shardId);
                    shard.start();
                    shardId++;
                } else {
                    // If there are no more shards to queue and all shard threads have finished
                    if (mActiveShardSet.size() == 0) {
                        mUploadStatus = UPLOAD_STATUS_COMPLETE;
                        mAlive = false;
                        // Report completion
                        updateStatus();
                    }
                }
            }
        }
    }

    /**
     * Runs on a shard thread. mShardsUploaded counts both new shards and shards already on the
     * server; only new ones are recorded and count towards this session's progress.
     */
    public void shardComplete(Shard shard, boolean alreadyUploaded) {
        synchronized (mActiveShardSet) {
            mActiveShardSet.remove(shard);
            mShardsUploaded++;
        }

        // If the shard was uploaded now, record it and increment progress
        if (!alreadyUploaded) {
            try {
                mUploadedShardDbAdapter.addShard(mEntry.getEntryId(), shard.getSHA());
            } catch (NoSuchAlgorithmException ignored) {
            }
            mNumberOfShardsBeforeProgress--;
            // Only shards uploaded in the current session count towards the reported progress
            mNumShardsUploadedThisSession++;
            // For example, 3 new shards of 524,288 bytes report 1,572,864 bytes.
            int bytesUploadedThisSession = mNumShardsUploadedThisSession * mEntry.getShardSize();
            if (mNumberOfShardsBeforeProgress == 0) {
                // Reset the number of shards
                mNumberOfShardsBeforeProgress = FREQUENCY_OF_SHARD_PROGRESS_UPDATES;
                Log.d(TAG, "++ CALLING progress.xml: " + bytesUploadedThisSession + " bytes");
                // Report progress to the server
                User user = User.getInstance(mContext);
                HashMap<String, String> common = networkingModule.getCommonParameters(user);
                common.put("progress_bytes", String.valueOf(bytesUploadedThisSession));
                try {
                    networkingModule.uploaderApi().progress(mEntry.getEntryId(), common).execute();
                } catch (Exception e1) {
                    Log.e(TAG, "Failed to update progress: " + e1.toString());
                }
            }
        }

        // Don't update if we've stopped the upload
        if (mAlive) {
            updateStatus();
        }

        // Released last, so the queue loop wakes only after the set and counters are updated.
        mSemaphore.release();
    }

    /**
     * The permit is still returned, so the waiting queue loop wakes up and sees that mAlive is
     * false.
     */
    public void shardFailed(Shard shard) {
        Log.e(TAG, "Shard Failed (" + shard.getId() + ") Terminating upload");
        // Need to cancel everything and stop
        mUploadStatus = UPLOAD_STATUS_FAILED;
        mAlive = false;
        synchronized (mActiveShardSet) {
            mActiveShardSet.remove(shard);
        }
        mSemaphore.release();
    }

    private void updateStatus() {
        // Capped at the file size because the last shard can be short, e.g. 10 shards of 1,000,000
        // bytes for a 9,500,000-byte file gives 9,500,000.
        long bytesUploaded = Math.min((long) mShardsUploaded * mEntry.getShardSize(), mEntry.getFileSizeInBytes());
        // Make sure we start from the greater progress in case we've restarted the upload
        if (bytesUploaded > mEntry.getBytesUploaded()) {
            mEntry.setBytesUploaded(bytesUploaded);
        }
        mEntryDbAdapter.updateEntry(mEntry);
        // Fall back to fifty percent when the file length is unknown to avoid dividing by zero
        int status = 50;
        if (mFileLength > 0) {
            // For example, 4,000,000 of 8,000,000 bytes gives 50. The percentage is only logged;
            // the broadcast carries the entry.
            status = (int) (bytesUploaded * 100 / mFileLength);
        }
        Log.d(TAG, "UPDATING STATUS = " + status + "%  UPLOADED = " + mShardsUploaded + "/" + mEntry.getNumSHAs());

        MediaUploader.broadcastUpdate(mContext, false, mEntry);
    }
}
