/*
 * Updates an entry's description on the server and then in the local database, behind a progress
 * dialog. doInBackground sends the common parameters plus the new description, saves locally only
 * on success and keeps the dialog up for at least one second. onPostExecute then calls the
 * listener on success or shows a failure dialog that tells a conflict apart from other errors. The
 * activity is held weakly, and each use checks whether it is still there.
 */
package com.calvetec.fieldnotesv3;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.network.NetworkingModule;
import com.calvetec.fieldnotesv3.util.LoginHelper;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;

import retrofit2.Response;

/**
 * The result pair is success first and HTTP conflict second.
 */
public class EditEntryTask extends AsyncTask<Entry, Void, Pair<Boolean, Boolean>> {
    private String mDescription;
    private NetworkingModule networkingModule = new NetworkingModule();
    /**
     * Held weakly so a pending task does not keep a destroyed activity alive.
     */
    private WeakReference<Activity> mActivityRef;
    private MaterialDialog mProgress;
    private EntryEditCompleteListener mEditCompleteListener;
    /**
     * Minimum time in milliseconds the progress dialog stays visible after a successful update.
     */
    private static final int MIN_DISPLAY_PERIOD_MS = 1000;

    private static final String TAG = "EditEntryTask";

    public EditEntryTask(Activity activity, EntryEditCompleteListener editCompleteListener, String description) {
        this.mActivityRef = new WeakReference<>(activity);
        this.mDescription = description;
        mEditCompleteListener = editCompleteListener;
    }

    @Override
    public void onPreExecute() {
        // Without a live activity no dialog is shown, and mProgress stays null.
        if (mActivityRef.get() != null) {
            mProgress = new MaterialDialog.Builder(mActivityRef.get())
                    .title(R.string.please_wait)
                    .content(R.string.updating)
                    .progress(true, 0)
                    .cancelable(false)
                    .show();
        }
    }

    @Override
    protected Pair<Boolean, Boolean> doInBackground(Entry... entries) {
        // Once the activity is gone the task reports failure without making any network call.
        if (mActivityRef.get() == null) {
            return new Pair<>(false, false);
        }

        // Start time used to stretch a fast success to the minimum display period.
        long now = System.currentTimeMillis();

        HashMap<String, String> entryData = networkingModule.getCommonParameters(User.getInstance(mActivityRef.get()));

        // The description travels as a form field alongside the common user parameters.
        entryData.put("entry[description]", mDescription);

        Entry entry = entries[0];
        try {
            Response<Void> response = networkingModule.entryApi().putEntry(entry.getEntryId(), entryData).execute();

            if (response.isSuccessful()) {
                // The local entry is changed only after the server accepts the update.
                entry.setDescription(mDescription);
                EntryDbAdapter entryDb = new EntryDbAdapter();
                entryDb.updateEntry(entry);

                // Show progressbar for at least one second
                long elapsed = System.currentTimeMillis() - now;
                // A request that took 300 ms sleeps the remaining 700 ms before success is
                // reported.
                if (elapsed < MIN_DISPLAY_PERIOD_MS) {
                    try {
                        Thread.sleep(MIN_DISPLAY_PERIOD_MS - elapsed);
                    } catch (InterruptedException ignored){}
                }
                return new Pair<>(true, false);
            }

            // Unsuccessful status codes are passed on here before the conflict check.
            LoginHelper.logoutOnAuthError(mActivityRef.get(), response.code());

            // HTTP 409 becomes a conflict result; other codes fall through to plain failure.
            if (response.code() == HttpURLConnection.HTTP_CONFLICT) {
                return new Pair<>(false, true);
            }
        } catch (Exception ex) {
            // Any exception, including network errors, is logged and ends as a non-conflict
            // failure.
            Log.e(TAG, "Exception thrown while call putEntry: " + ex.toString());
        }

        return new Pair<>(false, false);

    }

    @Override
    protected void onPostExecute(Pair<Boolean, Boolean> success) {
        boolean isSuccess = success.first;
        boolean isConflict = success.second;

        if (mProgress != null && mProgress.isShowing()) {
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                // Errors while dismissing the dialog are ignored
            }
        }

        try {
            if (isSuccess) {
                // The caller is told only on success; failures are reported to the user here
                // instead.
                mEditCompleteListener.onEntryEditComplete();
            } else {
                int msg = R.string.login_check_internet_connection;
                if (isConflict) {
                    msg = R.string.unexpected_conflict;
                }
                // No failure dialog is shown when the activity has already been collected.
                if (mActivityRef.get() != null) {
                    new AlertDialog.Builder(mActivityRef.get())
                            .setTitle(R.string.update_failed)
                            .setMessage(msg)
                            .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                            .create().show();
                }
            }
        } catch (Exception e) {
            // Errors while notifying or showing the dialog are ignored
        }
    }

    /**
     * Callback the task runs on the UI thread after a successful edit.
     */
    public interface EntryEditCompleteListener {
        void onEntryEditComplete();
    }

}
