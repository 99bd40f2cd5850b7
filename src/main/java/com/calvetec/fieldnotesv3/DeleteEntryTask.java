/*
 * Deletes one entry on the server and then locally, behind a blocking progress dialog.
 * onPreExecute shows the dialog on the UI thread, doInBackground sends the delete request and
 * removes the local row only after the server accepts it, and onPostExecute dismisses the dialog.
 * It then either finishes the activity or shows a failure dialog that tells a conflict apart from
 * other errors.
 */
package com.calvetec.fieldnotesv3;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calvetec.fieldnotesv3.config.Config;
import com.calvetec.fieldnotesv3.data.DeviceInfo;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.network.NetworkingModule;
import com.calvetec.fieldnotesv3.util.LoginHelper;

import java.io.IOException;
import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The result pair holds success first and HTTP conflict second; both false means any other
 * failure.
 */
public class DeleteEntryTask extends AsyncTask<Entry, Void, Pair<Boolean, Boolean>> {
    private Activity activity;
    private MaterialDialog progress;

    private static final String TAG = "DeleteEntryTask";
    private NetworkingModule networkingModule = new NetworkingModule();

    public DeleteEntryTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPreExecute() {
        // Indeterminate and not cancelable, so the user cannot interact until onPostExecute
        // dismisses it.
        progress = new MaterialDialog.Builder(activity)
                .title(R.string.please_wait)
                .content(R.string.deleting)
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    @Override
    protected Pair<Boolean, Boolean> doInBackground(Entry... entries) {
        try {
            // The server is addressed by the entry's getEntryId, while the local delete below uses
            // getId.
            Call<Void> deleteEntryCall = networkingModule.entryApi().deleteEntry(
                    entries[0].getEntryId(),
                    User.getInstance(activity).getApiKey(),
                    Config.sResourceLangCode,
                    Config.sAppVersion,
                    new DeviceInfo().getJsonString());

            // Runs synchronously, which is allowed here because doInBackground is off the UI
            // thread.
            Response<Void> response = deleteEntryCall.execute();

            if (response.isSuccessful()) {
                // The local row is removed only after a successful response, so a failed request
                // leaves the entry in place.
                new EntryDbAdapter().deleteEntry(entries[0].getId());
                return new Pair<>(true, false);
            }

            else {
                // Every unsuccessful status code is passed on here before the conflict check.
                LoginHelper.logoutOnAuthError(activity, response.code());

                // HTTP 409 is reported as a conflict so the user sees a distinct message.
                if (response.code() == HttpURLConnection.HTTP_CONFLICT) {
                    return new Pair<>(false, true);
                }
            }
        }

        catch (IOException e) {
            // If the remote delete cannot be sent, the entry stays and the connection message is
            // shown.
            return new Pair<>(false, false);
        }

        // Unsuccessful codes other than 409, such as 500, end here and show the connection
        // message.
        return new Pair<>(false, false);

    }

    @Override
    protected void onPostExecute(Pair<Boolean, Boolean> success) {
        boolean isSuccess = success.first;
        boolean isConflict = success.second;

        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }

        try {
            if (isSuccess) {
                // Finishing the activity takes the user away from the deleted entry.
                activity.finish();
            } else {
                // Any failure that is not a conflict shows the internet connection message.
                int msg = isConflict ? R.string.unexpected_conflict : R.string.login_check_internet_connection;

                new AlertDialog.Builder(activity)
                        .setTitle(R.string.update_failed)
                        .setMessage(msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        } catch (Exception e) {
            // Errors while finishing or showing the dialog are ignored
        }
    }

}
