/*
 * A worker thread that uploads one fixed-size slice of an entry's file and reports back to its
 * ShardManager. The constructor works out the slice's offset and length and Base64 credentials
 * from the entry's remote username and password. run skips the slice when its SHA-256 is already
 * recorded for the entry in UploadedShardDbAdapter or when uploading was turned off; otherwise it
 * reads the bytes, hashes them (reusing a stored hash) and sends them with retries. Each outcome
 * calls shardComplete or shardFailed, except after kill, when run returns without reporting.
 */
package com.calvetec.fieldnotesv3.services;

import android.util.Base64;
import android.util.Log;

import com.calvetec.fieldnotesv3.data.SessionData;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.UploadedShardDbAdapter;
import com.calvetec.fieldnotesv3.network.NetworkingModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Formatter;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.http.util.TextUtils;

import retrofit2.Response;

public class Shard extends Thread {
    private static final String TAG = "Shard";

    private static final int MAX_UPLOAD_RETRIES = 3;
    private static final int RETRY_DELAYS [] = {1000, 1500, 2000, 3000};
    private int mIndex;
    private Entry mEntry;
    private ShardManager mShardManager;
    private long mFilePosition;
    private long mThisSize;
    private boolean mAlive = true;
    private byte mBuffer[];
    private SessionData mSessionData;
    private UploadedShardDbAdapter mUploadedShardDbAdapter = new UploadedShardDbAdapter();
    private boolean mDontUpload;
    private String mSHA;
    private String mAuth;
    private String mCacheDir;

    Shard(int chunk, ShardManager shardManager, Entry upload, String auth, SessionData sessionData) {


        mCacheDir = auth;

        String user = upload.getRemoteUsername() + ":" + upload.getRemotePassword();
        mAuth = Base64.encodeToString((user.getBytes()), Base64.NO_WRAP);
        Log.d(TAG, "USER " + upload.getRemoteUsername());


        mShardManager= shardManager;
        mIndex= chunk;
        mEntry = upload;
        // Example: shard size 1000 and chunk 2 give offset 2000; for a 2500-byte file the length
        // is min(500, 1000) = 500.
        mFilePosition = upload.getShardSize() * chunk;
        mSessionData = sessionData;
        // File.length() is 0 for a missing file, so any chunk past 0 gets a negative size, which
        // run reports as a failure.
        mThisSize = Math.min(new File(upload.getFilePath()).length() - mFilePosition, upload.getShardSize());
        Log.d(TAG, "SHA: new shard filename=" + upload.getFilePath() + " index=" + chunk + " length=" + mThisSize);
    }

    /**
     * Checked only after reading and after sending; a read or network call already in progress
     * still finishes.
     */
    public void kill()
    {
        mAlive = false;
    }

    /**
     * Has effect only if set before run reaches its check; the shard is then reported complete
     * without being sent.
     */
    public void setDontUpload()
    {
        mDontUpload = true;
    }

    public void run() {
        if (mThisSize < 0) {
            Log.e(TAG, "Cannot access file for upload");
            mShardManager.shardFailed(this);
            return;
        }

        Log.d(TAG, "SHA: shard run() size=" + mThisSize);

        String currentShaValue = mEntry.getShardSHA(mIndex);
        // A stored hash alone is not enough; it must also be in the uploaded-shard table for this
        // entry id, so a hash saved before a failed upload leads to a resend.
        boolean alreadyUploaded = !TextUtils.isEmpty(currentShaValue) && mUploadedShardDbAdapter.containsShard(mEntry.getEntryId(), currentShaValue);

        Log.d(TAG, "SHA: already sent=" + alreadyUploaded);

        if (!alreadyUploaded && !mDontUpload)
        {
            // The cast needs the slice length to fit in an int.
            mBuffer = new byte[(int) mThisSize];

            try
            {
                boolean resp = read(new File(mEntry.getFilePath()), mBuffer, mFilePosition, mThisSize);
                Log.d(TAG, "SHA: read in shard data resp=" + resp + " pos=" + mFilePosition + " size=" + mThisSize);
            } catch (IOException ioe){
                ioe.printStackTrace();
                Log.e(TAG, "SHA: read file error");
                mShardManager.shardFailed(this);
                return;
            }

            if (!mAlive)
            {
                return;
            }

            // Without a stored hash, getSHA computes one from the buffer and saves it on the
            // entry.
            if (TextUtils.isEmpty(currentShaValue))
            {
                try
                {
                    mSHA = getSHA();
                } catch (Exception ex)
                {
                    Log.w(TAG, "SHA unrecoverable error 1");
                    mShardManager.shardFailed(this);
                    return;
                }
            } else {
                mSHA = currentShaValue;
            }

            boolean result = sendUpload();
            if (!mAlive)
            {
                return;
            }

            if (result) {
                mShardManager.shardComplete(this, false);
            } else {
                Log.d(TAG, "SHA: unrecoverable error 2");
                mShardManager.shardFailed(this);
            }
        } else
        {
            // already sent or uploading disabled - mark as complete
            mShardManager.shardComplete(this, alreadyUploaded);
        }
    }

    public int getIndex() { return mIndex;}

    private boolean sendUpload() {

        String bufStr = "";
        for (int j = 0; j < 5 && j < mBuffer.length; ++j)
        {
            bufStr += mBuffer[j] + " ";
        }

        Log.d(TAG, "SHA: Sending upload.... " + mEntry.getFilePath() + " - " + bufStr);

        NetworkingModule networkingModule = new NetworkingModule();

        // At most 3 attempts; the delay is looked up by try count, so they wait 0, 1500 and 2000
        // ms. An unsuccessful response falls through to the next attempt just like an exception.
        for (int tryCount = 0; tryCount < MAX_UPLOAD_RETRIES; ++tryCount) {
            try {

                if (tryCount > 0)
                {
                    Log.d(TAG, "SHA: sleep tryCount=" + tryCount);
                    sleep(RETRY_DELAYS[tryCount]);
                }

                RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), mBuffer);
                Response<Void> apiUploadResponse = networkingModule.uploaderApi().chunk(mEntry.getRemoteURL(), mSessionData.sessionId(), mSHA, body)
                        .execute();

                Log.d(TAG, "SHA: sending shard upload to url (" + mIndex + ") " + mEntry.getRemoteURL());

                // Needs both a 2xx status and VerificationHelper's check of the response headers.
                if (apiUploadResponse.isSuccessful() && VerificationHelper.verifyUploadHeader(apiUploadResponse)) {
                    Log.d("", "SHA: upload sent");
                    return true;
                }
            } catch (Exception e) {
                Log.w(TAG, "DATA SEND EXCEPTION: " + e);
                Log.w(TAG, "SHA: RETRYING UPLOAD, retry=" + tryCount);
            }
        }

        Log.e(TAG, "SHA: upload failed");
        return false;
    }

    /**
     * Hashes the whole buffer, so mBuffer must already be filled; the result is cached in mSHA and
     * written to the entry for this index.
     */
    public String getSHA() throws NoSuchAlgorithmException {

        if (mSHA == null) {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            Log.d(TAG, "SHA: GETSHA buf=" + Arrays.toString(Arrays.copyOf(mBuffer, Math.min(4, mBuffer.length))) + " " + byteArray2Hex(digester.digest(mBuffer)));
            mSHA = byteArray2Hex(digester.digest(mBuffer));
            mEntry.setShardSHA(mIndex, mSHA);
        }
        return mSHA;
    }

    /**
     * Two lowercase hex digits per byte, so a 32-byte digest becomes 64 characters; %02x prints a
     * Byte as unsigned, so -1 becomes "ff".
     */
    private static String byteArray2Hex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        String sha256 = formatter.toString();
        formatter.close();
        return sha256;
    }

    /**
     * Opens a new stream each call, skips to the offset and does one read into the buffer; it
     * returns true or throws, and the outer loop never repeats.
     */
    public boolean read(File file, byte[] buffer, long offsetBytes, long numBytes)
            throws IOException {
        InputStream inputStream = null;
        while (true) {
            try {
                inputStream = new FileInputStream(file);
                long skipped = 0;
                while (skipped < offsetBytes) {
                    // A short skip goes on from where it stopped, on the same stream
                    skipped += inputStream.skip(offsetBytes - skipped);
                }

                int bytesReadTotal = inputStream.read(buffer, 0, (int)numBytes);
                // -1 means the offset is at or past the end of the file; run catches this
                // IOException and reports the shard as failed.
                if (bytesReadTotal == -1) {
                    throw new IOException("EOF reached while trying to read the whole file");
                }
            } finally {
                // The finally block closes the file on success and on error; an error while
                // closing is ignored so it doesn't replace the result.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            return true;
        }
    }

}
