package com.calvetec.fieldnotesv3.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.bugsnag.android.Bugsnag;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.config.Config;
import com.calvetec.fieldnotesv3.data.CheckShardsData;
import com.calvetec.fieldnotesv3.data.DeviceInfo;
import com.calvetec.fieldnotesv3.data.EndPointStatus;
import com.calvetec.fieldnotesv3.data.EndPoints;
import com.calvetec.fieldnotesv3.data.MissingShardsData;
import com.calvetec.fieldnotesv3.data.SessionData;
import com.calvetec.fieldnotesv3.data.UploadSessionInformation;
import com.calvetec.fieldnotesv3.data.api.ApiUploadInformation;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.db.UploadedShardDbAdapter;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.exception.FieldNotesAuthenticationException;
import com.calvetec.fieldnotesv3.exception.FieldNotesConflictException;
import com.calvetec.fieldnotesv3.exception.FieldNotesExpiredException;
import com.calvetec.fieldnotesv3.exception.FieldNotesLockedException;
import com.calvetec.fieldnotesv3.network.NetworkingModule;
import com.calvetec.fieldnotesv3.network.UploaderApi;
import com.calvetec.fieldnotesv3.ui.projectdetail.ProjectDetailActivity;
import com.calvetec.fieldnotesv3.util.LoginHelper;
import com.calvetec.fieldnotesv3.util.MimeTypeHelper;
import com.calvetec.fieldnotesv3.util.SHAHelper;
import com.calvetec.fieldnotesv3.util.Settings;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Uploads Entries to the web app server.
 */
public class MediaUploader extends JobIntentService {

    private static final String TAG = "MediaUploader";

    private static final int JOB_ID = 2;

    public static final String EXTRA_ENTRY_UUID = "UUID";
    public static final String EXTRA_PROJECT_ID = "projectId";

    public static final String EXTRA_IGNORE_GLOBAL_PAUSE = "ignoreGlobalPause";
    public static final String EXTRA_ENTRIES_INCOMPLETE = "entriesIncomplete";

    private static final int PROJECT_REFRESH_DELAY_AFTER_UPLOAD_SECONDS = 30;

    /* Stores the info for the upload to the app server */
    private ApiUploadInformation mUploadInfo;

    /* Stores the info for the upload session to the uploader server */
    private SessionData mSessionData;

    private User mUser;

    /* Handles to DB adapters */
    private static EntryDbAdapter sEntryDbAdapter = new EntryDbAdapter();
    private UploadedShardDbAdapter mUploadedShardDbAdapter = new UploadedShardDbAdapter();

    /* Handles to manager classes */
    private volatile ShardManager mShardManager;
    private NotificationManager mNotificationManager;

    private NetworkingModule networkingModule = new NetworkingModule();

    private int mProjectId;
    private static final int MAX_PINGS = 4;
    private static final int PING_SERVER_DURATION_MS = 3000;

    /** Helper method to enqueue the work. */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, MediaUploader.class, JOB_ID, work);
    }

//@@*************************** ENTRY SERVICE LIFE CYCLE *************************


    @Override
    public void onCreate() {
        super.onCreate();
        mUser = User.getInstance(this);
    }

    /**
     * Queues an entry for upload and marks it as waiting for upload, or as paused
     * when uploading is globally paused.
     */
    public static void requestUpload(
            Context context,
            Entry entry,
            int projectId,
            boolean ignoreGlobalPause) {

        // The job ID for enqueueing must be the same for every enqueue of this class, which is why
        // it is a single constant. The adapter is static because the static methods requestUpload,
        // setEntryState and pauseUpload write through it too.
        Intent intent = new Intent(context, MediaUploader.class);

        intent.putExtra(EXTRA_ENTRY_UUID, entry.getUuid());
        intent.putExtra(EXTRA_PROJECT_ID, projectId);
        intent.putExtra(EXTRA_IGNORE_GLOBAL_PAUSE, ignoreGlobalPause);

        // State 4: incomplete
        if(entry.getState() == Entry.STATE_INCOMPLETE) {
            intent.putExtra(EXTRA_ENTRIES_INCOMPLETE, true);
        }

        // Work is enqueued before the state is written. The state written here is only a queue
        // marker: uploadEntry checks the pause setting again when the work actually runs.
        MediaUploader.enqueueWork(context, intent);

        // If uploading is paused, mark the entry as paused (2), otherwise mark as waiting (1),
        // then broadcast that state change.
        if (Settings.getPausedUploadState(context)) {
            setEntryState(entry, Entry.STATE_PAUSED);
        } else {
            setEntryState(entry, Entry.STATE_UPLOAD_QUEUED);
        }

        broadcastUpdate(context, true, entry);
    }

    /**
     * Every state change is persisted right away, so the database always holds the latest state
     * even if the service is stopped mid-upload. Broadcasting is left to the caller.
     */
    private static void setEntryState(Entry entry, int state) {
        entry.setState(state);
        sEntryDbAdapter.updateEntry(entry);
    }

    /**
     * Only persists the paused state (2). No broadcast is sent, so listeners learn of it on the
     * next broadcast for this entry.
     */
    public static void pauseUpload(Entry entry) {
        setEntryState(entry, Entry.STATE_PAUSED);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String uuid = intent.getStringExtra(EXTRA_ENTRY_UUID);
        // A missing project id reads as 0. That value is later passed to the refresh scheduled
        // after a successful upload.
        mProjectId = intent.getIntExtra(EXTRA_PROJECT_ID, 0);
        boolean ignoreGlobalPause = intent.getBooleanExtra(EXTRA_IGNORE_GLOBAL_PAUSE, false);
        boolean entriesIncompete = intent.getBooleanExtra(EXTRA_ENTRIES_INCOMPLETE, false);

        Log.i("FieldNotes", "<< Media  Uploader started for entry uuid " + uuid );

        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Entry entry = sEntryDbAdapter.fetchByUuid(uuid);
        if (entry != null) {
            Notification notification = buildNotification(
                    getString(R.string.uploading),
                    true,
                    entry.getId(),
                    0);
            // Uses notification id 0, the same id onDestroy cancels. Every entry in this service
            // shares that one notification.
            mNotificationManager.notify(0, notification);

            uploadEntry(entry, ignoreGlobalPause, entriesIncompete);

        } else {
            Log.e(TAG, "No entry found for uuid: " + uuid);
        }

        Log.i("FieldNotes", "<< MediaUploader finished for entry uuid: " + uuid);
    }

    /**
     * Called before shutdown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Any entry still not uploaded and not paused is marked incomplete (4) when the service
        // stops. requestUpload then flags such entries with EXTRA_ENTRIES_INCOMPLETE when they are
        // queued again.
        mNotificationManager.cancel(0);

        // Mark every entry that is not uploaded as incomplete (4),
        //   unless its upload was paused (2).
        Entry[] notUploaded = sEntryDbAdapter.fetchNotUploaded();
        for (Entry entry : notUploaded) {
            if (entry.getState() != Entry.STATE_PAUSED) {
                sEntryDbAdapter.updateEntryState(entry, Entry.STATE_INCOMPLETE);
            }
        }

        Log.w(TAG, "MediaUploader onDestroy");
    }

//@@***************************** ENTRY SHARD UPLOADING *************************
    /**
     * Uploads the given Entry.
     *
     * @return false if uploading is globally paused or the server could not be notified
     *     of the upload.
     */
    protected boolean uploadEntry(
            Entry entry,
            boolean ignoreGlobalPause,
            boolean entriesIncomplete) {

        Log.i("FieldNotes", "Uploading entry  path=" + entry.getFilePath());

        // If global uploads are paused
        boolean pausedUploadState = Settings.getPausedUploadState(this);
        // Returns before the state changes, so the entry keeps whatever state requestUpload gave
        // it (paused or waiting).
        if (pausedUploadState) {
            return false;
        }

        // Exit if upload is already complete or cancelled
        if (entry.isUploaded()) {
            return true;
        }
        if (entry.isCancelled()) {
            return true;
        }

        // State 0: uploading
        setEntryState(entry, Entry.STATE_UPLOADING);
        // State codes used in this class: 0 uploading, 1 waiting, 2 paused, 3 failed, 4
        // incomplete, 101 completed, 102 set for text entries.
        broadcastUpdate(this, true, entry);

        try {
            // Create the upload with the app server.
            // If unsuccessful, mark the entry as failed (3) and exit.
            boolean success = notifyServerOfUpload(entry);
            if (!success) {
                // notifyServerOfUpload returns false when there are no endpoints, when no host
                // answered, or when restarting the entry throws anything other than
                // FieldNotesLockedException.
                setEntryState(entry, Entry.STATE_FAILED);

                broadcastUpdate(this, true, entry);
                return false;
            }

            // If the entry was already completed, don't redo upload.
            if (entry.getState() == Entry.STATE_ENTRY_COMPLETE ||
                    entry.getState() == Entry.STATE_UPLOAD_COMPLETE) {

                // notifyServerOfUpload can itself set 101, either on a locked restart or when the
                // server reports the upload as completed or reprocessing. This check is what skips
                // the shard upload in those cases.
                Log.d(TAG, "Entry has already been uploaded/completed: " + entry.getEntryId());

            } else if (entry.isText()) {
                setEntryState(entry, Entry.STATE_ENTRY_COMPLETE);

            } else {
                // Check global pause setting
                if (!ignoreGlobalPause && Settings.getPausedUploadState(this)) {
                    setEntryState(entry, Entry.STATE_PAUSED);
                } else {

                    int numShards = mUploadedShardDbAdapter.getUploadedShards(entry.getEntryId()).size();

                    // If shards were already uploaded, ask the uploader server which of them
                    // are missing and clear those so they are uploaded again.
                    if (numShards > 0) {
                        // This runs only when shards are already recorded for the entry. It relies
                        // on mSessionData having just been set by notifyServerOfUpload. The
                        // returned SHAs are the ones the server reports missing; clearing their
                        // records makes ShardManager send those shards again.
                        String[] shasThatExist = checkRequiredShards(entry);

                        for (String sha : shasThatExist) {
                            mUploadedShardDbAdapter.clearShardBySHA(entry.getEntryId(), sha);
                        }
                    }

                    int result = uploadFileShards(entry);

                    // Result 0 means success, 1 means paused and 2 means failed. Any other value
                    // leaves the state at 0 (uploading) before the broadcast below.
                    if (result == 0) {
                        // Update the assigned task after a delay.
                        RefreshAssignedTaskService.updateAssignedTaskAfterDelay(
                                MediaUploader.this,
                                mProjectId,
                                PROJECT_REFRESH_DELAY_AFTER_UPLOAD_SECONDS);

                    } else if (result == 1) {
                        setEntryState(entry, Entry.STATE_PAUSED);

                    } else if (result == 2) {
                        setEntryState(entry, Entry.STATE_FAILED);
                    }
                 }
            }
        } catch (SSLHandshakeException e) {
            // SSLHandshakeException extends IOException, so this clause must stay before the
            // IOException clause or the code will not compile. This path also reports to Bugsnag,
            // then falls through to the common broadcast.
            Log.w(TAG, "Upload Entry failed", e);
            setEntryState(entry, Entry.STATE_FAILED);
            Bugsnag.notify(e);

        } catch (IOException | FieldNotesExpiredException |
                FieldNotesConflictException | FieldNotesAuthenticationException |
                FieldNotesLockedException e) {
            Log.w(TAG, "Upload Entry failed", e);

            setEntryState(entry, Entry.STATE_FAILED);

            broadcastUpdate(this, true, entry);

            // Returns true even though the entry is now marked failed (3). Only the pause check
            // and a failed server notification return false.
            return true;

        }

        broadcastUpdate(MediaUploader.this, true, entry);
        return true;
    }

    // ************* CHECK UPLOAD STATUS *****************

    /**
     * Asks the uploader server which of the shards recorded as uploaded are missing.
     */
    private String[] checkRequiredShards(Entry entry) throws IOException {
        List<String> shardsAdded = mUploadedShardDbAdapter.getUploadedShards(entry.getEntryId());

        // Array need for API call parameter
        String[] shas = shardsAdded.toArray(new String[shardsAdded.size()]);
        CheckShardsData data = new CheckShardsData(shas);

        Response<MissingShardsData> response = networkingModule.uploaderApi().exist(
                entry.getRemoteURL(),
                data,
                mSessionData.sessionId()).execute();
        if (!response.isSuccessful()) {
            throw new IOException("Shard check failed: " + response.code());
        }
        MissingShardsData missingShards = response.body();

        return missingShards.getMissing();
    }

    // ************* CREATE THE UPLOAD : STEP 1

    private static String byteArray2Hex(final byte[] hash) {
        // Writes two lowercase hex digits per byte. A Byte argument to %x is formatted unsigned,
        // so bytes {0x0f, (byte) 0xa0} give "0fa0".
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        String formattedString = formatter.toString();
        formatter.close();
        return formattedString;
    }

    /**
     * Do the handshake:
     *   - create an upload on the back end server
     */
    private boolean notifyServerOfUpload(Entry entry) throws
                IOException, FieldNotesExpiredException, FieldNotesAuthenticationException,
            FieldNotesConflictException, FieldNotesLockedException{

        // The file SHA-256 is computed only when none is stored and a file path exists. Once set,
        // it is reused on every later retry.
        if (entry.getSHA() == null || entry.getSHA().length() == 0 ) {
            if (entry.getFilePath() != null) {
                File entryFile = new File(entry.getFilePath());
                String sha = SHAHelper.getSHAFromFile(entryFile, "SHA-256");
                entry.setSHA(sha);
            }
         }

        Log.d(TAG, "Create Entry On Server: " + entry.getAssignedTaskId());

        String sessionClaim = null;
        HostInfo bestHost = null;
        // Discover an endpoint to upload to if necessary
        if (!entry.isText()) {
            List<String> uploadEndpoints = getNetworkEndPoints();

            if (uploadEndpoints.size() == 0) {
                return false;
            }
            // getBestUploadHost creates a thread pool sized to the list, and a pool of size 0
            // throws IllegalArgumentException. The empty-list check above must stay before this
            // call.
            bestHost = getBestUploadHost(uploadEndpoints);

            if (bestHost == null) {
                return false;
            }
            entry.setRemoteURL(bestHost.endpoint);
        }

        // Create or update upload with appserver.
        if (entry.isNewEntry()) {
            mUploadInfo = createEntriesRequest(entry, bestHost != null ? bestHost.sessionClaim : sessionClaim);
        } else {
            try {
                mUploadInfo = restartEntriesRequest(entry, bestHost != null ? bestHost.sessionClaim : sessionClaim);
            } catch (FieldNotesLockedException e) {
                setEntryState(entry, Entry.STATE_UPLOAD_COMPLETE);
                return true;
            } catch (Exception e) {
                return false;
             }
        }

        //TODO: if text, might need to save this session data
        if (entry.getMediaType() == Entry.TEXT) {
            return true;
        }

        // If upload has completed or is in re processing then return immediately.
        if (mUploadInfo.getStatus() != null &&
                (mUploadInfo.getStatus().equals("completed") ||
                mUploadInfo.getStatus().equals("reprocessing"))) {
            // Update state to completed.
            setEntryState(entry, Entry.STATE_UPLOAD_COMPLETE);
            return true;
         }

        // Create or update the Session on the uploader server.
        mSessionData = createSessionRequest(entry, mUploadInfo, bestHost.latency);

        return true;
    }

    // ************* CREATE ENTRY REQUEST

    /**
     * Restarts an existing entry on the server.
     */
    private ApiUploadInformation restartEntriesRequest(Entry entry, String sessionClaim) throws
            IOException, FieldNotesExpiredException, FieldNotesAuthenticationException,
            FieldNotesConflictException, FieldNotesLockedException {

        // Call API method
        HashMap<String, String> params = networkingModule.getCommonParameters(mUser);
        // The server may assign a different entry id. Shard size changes only when the response
        // includes upload information.
        params.put("media[sha]", entry.getSHA());
        // The underlying value is a long but the API expects it to be a string
        params.put("media[filesize]", String.valueOf(entry.getFileSizeInBytes()));
        params.put("media[session_claim]", sessionClaim);
        params.put("media[network_id]", Config.getNetwork());

        Response<ApiUploadInformation> response = networkingModule.entryApi().restartEntry(
                entry.getEntryId(), params).execute();
        if (response.code() == 423) {
            throw new FieldNotesLockedException();
        }
        if (!response.isSuccessful()) {
            // The response code is passed to LoginHelper before throwing, so an auth failure can
            // log the user out.
            LoginHelper.logoutOnAuthError(this, response.code());
            throw new IOException("Entries request failed");
        }

        ApiUploadInformation result = response.body();

        entry.setEntryId(result.getEntryId());

        // Server is prepared to receive an upload, so update Entry
        // size of each shard being uploaded
        if (result.getUpload() != null) {
            entry.setShardSize(result.getUpload().getChunkSize());
        }

        return result;
    }

    /**
     * Creates a new entry on the server.
     */
    private ApiUploadInformation createEntriesRequest(Entry entry, String sessionClaim) throws
            IOException, FieldNotesExpiredException, FieldNotesAuthenticationException,
            FieldNotesConflictException, FieldNotesLockedException {

        // Formats dates such as entered_at and taken_at as local date, time and numeric zone
        // offset, for example "+0000".
        SimpleDateFormat iso8601Formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

        HashMap<String, String> params = networkingModule.getCommonParameters(mUser);
        params.put("entry[assigned_task_id]", String.valueOf(entry.getAssignedTaskId()));

        params.put("entry[description]", entry.getDescription());
        params.put("entry[entered_at]",
                iso8601Formatter.format(new Date(entry.getCaptureTime())));

        if (!entry.isText()) {
            String mimeType = MimeTypeHelper.getMimeType(entry);
            params.put("media[sha]", entry.getSHA());
            // The underlying value is a long but the API expects it to be a string
            params.put("media[filesize]", String.valueOf(entry.getFileSizeInBytes()));
            params.put("media[content_type]", mimeType);
            params.put("media[session_claim]", sessionClaim);
            params.put("media[network_id]", Config.getNetwork());
        }

        if (entry.hasValidLocation()) {
            params.put("entry[entered_lat]", entry.getLatitudeAsString());
            params.put("entry[entered_lng]", entry.getLongitudeAsString());
        }

        if (entry.getDuration() > 0) {
            params.put("entry[duration]", String.valueOf(entry.getDuration()));
        }

        if (!entry.isText()) {
            // Get exif
            ExifInterface exifInterface = new ExifInterface(entry.getFilePath());
            String timestamp = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
            SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);

            // Get date taken
            try {
                // EXIF DateTime uses colons in the date part. A missing or malformed value makes
                // parse throw, and taken_at is then left out rather than failing the request.
                Date dateTaken = sdfIn.parse(timestamp);
                String isoDate = iso8601Formatter.format(dateTaken);
                params.put("entry[taken_at]", isoDate);
            } catch (Exception e) {
                // ignore
            }

            // Get location taken
            float lat_lng[] = new float[2];
            if (exifInterface.getLatLong(lat_lng)) {
                // EXIF coordinates are sent only when the file has them, rounded to six decimal
                // places.
                params.put("entry[taken_lat]", String.format(Locale.US, "%1.6f", lat_lng[0]));
                params.put("entry[taken_lng]", String.format(Locale.US, "%1.6f", lat_lng[1]));
            }
        }

        Response<ApiUploadInformation> response = networkingModule.entryApi().postEntries(params)
                .execute();
        if (!response.isSuccessful()) {
            LoginHelper.logoutOnAuthError(this, response.code());
            throw new IOException("Entries request failed");
        }

        ApiUploadInformation uploadInformation = response.body();

        entry.setEntryId(uploadInformation.getEntryId());

        if (uploadInformation.getUpload() != null) {
            entry.setShardSize(uploadInformation.getUpload().getChunkSize());
        }

        return uploadInformation;
    }

    // *********** CREATE SESSION ON UPLOADER SERVER

    /**
     * Creates the upload session on the uploader server, passing the size of each shard.
     *
     * @param entry  The Entry (media file) to be uploaded.
     * @param uploadInfo The upload information returned by the app server.
     * @param latency The measured latency of the chosen upload host.
     */
    private SessionData createSessionRequest(
            Entry entry,
            ApiUploadInformation uploadInfo,
            double latency) throws IOException {

        List<String> shaList = new ArrayList<>();

        // Split the file size into shard sizes.
        int shardIndex = 0;
        // Despite its name, shaList holds shard sizes as strings. Every shard is full size except
        // the last, which holds the remainder. A 10-byte file with 4-byte shards gives
        // "4","4","2"; an 8-byte file gives "4","4". A zero-byte file gives an empty list and 0
        // SHAs.
        long bytesLeft = entry.getFileSizeInBytes();
        while (bytesLeft > 0) {
            if ((bytesLeft - entry.getShardSize()) > 0) {
                shaList.add(String.valueOf(entry.getShardSize()));
            } else {
                shaList.add(String.valueOf(bytesLeft));
            }
            bytesLeft = bytesLeft - entry.getShardSize();
            shardIndex++;
        }

        // The shard count is stored on the entry alongside the sizes sent in the session request.
        entry.setNumSHAs(shardIndex);

        String version = "Android: 5.6.2";

        UploadSessionInformation uploadSessionInformation =
                new UploadSessionInformation(
                        uploadInfo.getUpload().getTokenId(),
                        uploadInfo.getUpload().getSessionClaim(),
                        shaList,
                        uploadInfo.getUpload().getPartition(),
                        uploadInfo.getUpload().getHmac(),
                        version,
                        latency);

        Response<SessionData> response = networkingModule.uploaderApi().session(
                entry.getRemoteURL(),
                uploadSessionInformation).execute();
        if (!response.isSuccessful()) {
            throw new IOException("Session request failed: " + response.code());
        }
        SessionData sessionData = response.body();

        return sessionData;
    }

//@@********************* UPLOAD SHARDS ************************************

    private List<String> getNetworkEndPoints() throws IOException {
        Response<EndPoints> response = networkingModule.uploaderApi().discoverUploadEndPoints(
                Config.getDiscoveryServer(),
                mUser.getApiKey(),
                Config.sResourceLangCode,
                Config.sAppVersion,
                new DeviceInfo().getJsonString()).execute();

        // Get a list of endpoints from the API
        List<String> endPoints = new ArrayList<>();
        // A failed response or an empty body yields an empty list, which makes
        // notifyServerOfUpload return false.
        if (response.isSuccessful() && response.body() != null) {
            // The endpoints are the map keys. Their order sets the order in which hosts are
            // compared, so it decides ties.
            endPoints = new ArrayList(response.body().endpoints().keySet());
        }

        return endPoints;
    }

    private static class HostInfo {
        public String endpoint;
        public String sessionClaim;
        public double latency;

        public HostInfo(String uploadEndPoint, String sessionClaim, double latency) {
            this.endpoint = uploadEndPoint;
            this.sessionClaim = sessionClaim;
            this.latency = latency;
        }
    }

    /*
     * Prefer the host with the most successful pings; among those, pick the host with
     * the lowest latency
     */
    private HostInfo getBestUploadHost(List<String> uploadEndpoints) {

        // For each endpoint, create and start a task to validate the host, and check latency
        ExecutorService executor = Executors.newFixedThreadPool(uploadEndpoints.size());
        List<Future<PingResult>> futures = new ArrayList<>();

        for (int i = 0; i < uploadEndpoints.size(); ++i) {
            String endpoint = uploadEndpoints.get(i);
            Future<PingResult> future = executor.submit(new PingTask(endpoint));
            futures.add(future);
        }

        // Find the best endpoint
        String bestEndpoint = null;
        int bestCount = 0;
        long bestLatency = Long.MAX_VALUE;
        String bestSessionClaim = null;
        for (Future<PingResult> future : futures) {
            try {
                // get() blocks until that endpoint's ping task finishes, which takes at most about
                // PING_SERVER_DURATION_MS per task. Results are read in submission order.
                PingResult res = future.get();

                // Comparisons are strict, so on equal count and latency the endpoint listed first
                // wins. A failed ping reports Long.MAX_VALUE and so never wins a tie on count.
                if (res.count > bestCount) {
                    bestEndpoint = res.uploadEndPoint;
                    bestCount = res.count;
                    bestLatency = res.latency;
                    bestSessionClaim = res.sessionClaim;

                } else if (res.count == bestCount) {
                    if (res.latency < bestLatency) {
                        bestEndpoint = res.uploadEndPoint;
                        bestCount = res.count;
                        bestLatency = res.latency;
                        bestSessionClaim = res.sessionClaim;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Clean up threads
        executor.shutdown();

        if (bestEndpoint == null) {
            return null;
        }

        Log.d(TAG, "Best end point: [" +  bestEndpoint + "]");

        // Latency passed on is the time per successful ping. For example, 4 pings in 1200 ms give
        // 300.0.
        HostInfo res =
                new HostInfo(
                        bestEndpoint,
                        bestSessionClaim,
                        (double) bestLatency / (double) bestCount);

        return res;
    }


    /** Represents the result of a ping task */
    private static class PingResult {
        public String uploadEndPoint;   /** The endpoint of the host we're pinging **/
        public long latency; /** A measure of latency, lower is better **/
        /**
         * A failed task reports the pings that succeeded before the failure. Latency is
         * Long.MAX_VALUE after an error and PING_SERVER_DURATION_MS after a timeout.
         */
        public int count;               /** The number of successful pings made, at most
                                         *  MAX_PINGS */
        public String sessionClaim;

        public PingResult(String uploadEndpoint, String sessionClaim, long latency, int count) {
            this.uploadEndPoint = uploadEndpoint;
            this.latency = latency;
            this.count = count;
            this.sessionClaim = sessionClaim;
        }

        public String toString() {
            return uploadEndPoint + "," + count + "," + latency;
        }
    }

    /**
     * A Task wraps a ping task that is interested in the latency and reliability of a
     * given host.
     */
    private class PingTask implements Callable<PingResult> {

        private final String mUploadEndPoint;

        public PingTask(String uploadEndPoint) {
            mUploadEndPoint = uploadEndPoint;
        }

        @Override
        public PingResult call() {
            Log.d(TAG, "ATTEMPTING PING TO: [" + mUploadEndPoint + "]");

            int count = 0;
            String sessionClaim = null;
            long t0 = System.currentTimeMillis();
            try {
                int timeRemaining;
                do {
                    // Each ping gets a client whose timeouts equal the time left in the shared
                    // budget. All pings to one host therefore fit within about
                    // PING_SERVER_DURATION_MS, and a slow one ends in SocketTimeoutException.
                    timeRemaining = (int) (PING_SERVER_DURATION_MS - (System.currentTimeMillis() - t0));
                    if (timeRemaining > 0) {
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(timeRemaining, TimeUnit.MILLISECONDS)
                                .writeTimeout(timeRemaining, TimeUnit.MILLISECONDS)
                                .readTimeout(timeRemaining, TimeUnit.MILLISECONDS)
                                .build();

                        Retrofit retrofit = new Retrofit.Builder()
                                        .baseUrl(Config.getWebAppServer())
                                        .addConverterFactory(GsonConverterFactory.create())
                                        .client(client)
                                        .build();

                        UploaderApi uploaderApi = retrofit.create(UploaderApi.class);
                        Response<EndPointStatus> response = uploaderApi.session(mUploadEndPoint).execute();
                        if (!response.isSuccessful()) {
                            // A non-success status may log the user out. It then ends this host's
                            // pings with the count reached so far.
                            LoginHelper.logoutOnAuthError(getBaseContext(), response.code());
                            throw new Exception("Auth error - logging out");
                        }

                        EndPointStatus status = response.body();

                        if (!status.isOnline()) {
                            throw new Exception("Endpoint not online");
                        }
                        else {
                            // Only the session claim from the first successful ping is kept.
                            if (sessionClaim == null) {
                                sessionClaim = status.sessionClaim();
                            }
                            count++;
                        }
                    }
                } while (timeRemaining > 0 && count < MAX_PINGS);

                Log.d(TAG, "DONE PING: [" +  mUploadEndPoint + "],"+ (System.currentTimeMillis() - t0));
                return new PingResult(mUploadEndPoint, sessionClaim, System.currentTimeMillis() - t0, count);

            } catch (SocketTimeoutException e) {
                Log.d(TAG, "PING TIMEOUT: [" +  mUploadEndPoint+ "] (" + count +"),"+ e.toString());
                // A timeout reports the full budget as latency, so a host that answered some pings
                // still ranks by count.
                return new PingResult(mUploadEndPoint, sessionClaim, PING_SERVER_DURATION_MS, count);
            } catch (Exception e) {
                Log.d(TAG, "FAILED PING: [" +  mUploadEndPoint+ "] (" + count +"),"+ e.toString());
                return new PingResult(mUploadEndPoint, sessionClaim, Long.MAX_VALUE, count);
            }
        }
    }


    /**
     * Uploads the shards of the entry's file, then assembles the upload and notifies
     * the app server.
     *
     * @return 0 on success; otherwise the ShardManager result, or 2 if assembling or
     *     completion failed. TODO: change to constant variables instead of returns
     */
    private int uploadFileShards(Entry entry) throws FieldNotesExpiredException,
        FieldNotesAuthenticationException, IOException, FieldNotesConflictException, FieldNotesLockedException {

        // An entry with no file path counts as a successful upload without sending anything.
        if (entry.getFilePath() == null || entry.getFilePath().length() == 0) {
            return 0;
        }

        // Create a shardManager to handle uploading a file.
        mShardManager = new ShardManager();

        // Attempt a data transfer.
        int result = mShardManager.uploadFile(entry, this, mSessionData);

        // Cleared as soon as the transfer returns. The field is volatile so other threads see the
        // current manager or null.
        mShardManager = null;

        Log.d(TAG, "SHARDMANAGER FINISHED " + result);

        if (result != 0) {
            return result;
        }

        // Assemble file when transfer is successfully complete
        boolean needsCompletion = assembleUpload(entry);
        if (!needsCompletion) {
            // A failed assemble is reported as failed (2). The entry state itself is set to 3 by
            // the caller.
            return 2;
        }

        // Tell the app server that the upload is complete.
        boolean done = entrySendAppserverCompletion(entry);
        if (done) {
            return 0;
        }
        else {
            return 2;
        }
    }

    // ****************** SHARD UPLOAD METHODS : STEP 3 ***********************

    /** Assemble the file on the server **/
    private boolean assembleUpload(Entry entry) throws IOException {

        String mimeType = MimeTypeHelper.getMimeType(entry);
        File entryFile = new File(entry.getFilePath());
        // The whole file is hashed again here rather than taken from the stored SHA, so the value
        // sent reflects the file as it is now.
        String sha = SHAHelper.getSHAFromFile(entryFile, "SHA-256");

        CompleteUploadData[] uploads = new CompleteUploadData[1];

        uploads[0] = new CompleteUploadData(
                sha,
                String.valueOf(entry.getFileSizeInBytes()),
                mUploadInfo.getUpload().getKey(),
                mimeType,
                new String[0],
                entry.getShardSHAs(),
                mUploadInfo.getUpload().getCallbackUrl(),
                "0",
                "0");

        Response<?> response = networkingModule.uploaderApi().assemble(
                entry.getRemoteURL(),
                uploads,
                mSessionData.sessionId()).execute();

        // Assemble completed ok
        return response.isSuccessful();
    }

    /**
     * - Notify appserver that the upload is done.
     *
     * @return false if the completion call fails.
     */
    protected boolean entrySendAppserverCompletion(Entry entry) {

        boolean successful = true;

        // Send the shard SHAs, file SHA and file size to the app server
        HashMap<String, String> params = networkingModule.getCommonParameters(mUser);
        params.put("media[shards]", entry.getShardShaString());
        params.put("media[sha]", entry.getSHA());
        params.put("media[filesize]", String.valueOf(entry.getFileSizeInBytes()));

        try {
            Response<Void> response = networkingModule.uploaderApi().ready(
                    entry.getEntryId(), params).execute();
            if (response.isSuccessful()) {
                // Entry is complete
                setEntryState(entry, Entry.STATE_UPLOAD_COMPLETE);
            } else {
                // A LOCKED (423) response is treated as completed
                if (response.code() != 423) {
                    setEntryState(entry, Entry.STATE_FAILED);
                    successful = false;
                } else {
                    setEntryState(entry, Entry.STATE_UPLOAD_COMPLETE);
                }
            }
        } catch (Exception e) {
            // An exception returns false without changing the state, so the entry stays uploading
            // (0) unless the caller changes it.
            successful = false;
        }

        broadcastUpdate(MediaUploader.this, true, entry);

        return successful;
    }

    static void broadcastUpdate(Context context, boolean forceUpdate, Entry entry) {
        // Listeners get the local entry id and its current state. The broadcast is sent after each
        // state change in this class, except for pauseUpload.
        final Intent intent = new Intent("com.calvetec.fieldnotes.UPLOAD_STATE_CHANGED_ACTION");
        intent.putExtra("forceupdate", forceUpdate);
        intent.putExtra("entryId", entry.getId());
        intent.putExtra("entryState", entry.getState());
        context.sendBroadcast(intent);
    }

    // *************** HELPER METHODS **************************************

    /**
     * Build notification
     */
    private Notification buildNotification(
            String text, boolean isOngoing, int entryId, int visivility) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setTicker(text);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(text);
        notificationBuilder.setSmallIcon(R.drawable.ic_upload_white_24dp);
        notificationBuilder.setOngoing(isOngoing);
        if (!isOngoing) {
            notificationBuilder.setAutoCancel(true);
        }

        Intent launchIntent = new Intent(this, ProjectDetailActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing project detail screen instead of stacking a
        // new one.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, 0));

        return notificationBuilder.build();
    }
}
