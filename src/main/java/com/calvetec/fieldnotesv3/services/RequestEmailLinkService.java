/*
 * Runs a one-off background request asking the server to email a login link for an assignment,
 * then reports the outcome twice: a short toast on the main thread and an EmailCompletedEvent on
 * the EventBus. invoke puts the assignment id into the intent; onHandleIntent reads it on the
 * service's worker thread, adds it to the user's common parameters and makes one blocking call.
 */
package com.calvetec.fieldnotesv3.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.event.EmailCompletedEvent;
import com.calvetec.fieldnotesv3.network.NetworkingModule;
import com.calvetec.fieldnotesv3.util.EventBus;

import java.util.HashMap;

import retrofit2.Response;

public class RequestEmailLinkService extends IntentService {

    private NetworkingModule networkingModule;

    private static final String EXTRA_TASK_ID = "task_id";
    private static final String TAG = "FetchMessagesService";


    public RequestEmailLinkService() {
        super("FetchMessagesService");
        this.networkingModule = new NetworkingModule();
    }

    /**
     * Only queues the work; onHandleIntent runs later on the worker thread, so this returns before
     * any request is made.
     */
    public static void invoke(Context context, int assignmentId) {
        Intent intent = new Intent(context, RequestEmailLinkService.class);
        intent.putExtra(EXTRA_TASK_ID, assignmentId);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra gives -1, which is still sent as the assignment_id value "-1".
        int assignmentId = intent.getIntExtra(EXTRA_TASK_ID, -1);

        User user = User.getInstance(this);

        HashMap<String, String> params = networkingModule.getCommonParameters(user);

        params.put("assignment_id",String.valueOf(assignmentId));

        boolean success = false;
        // Any exception, including a network failure, leaves success false, so both the toast and
        // the event report failure.
        try {
            Response<Void> response = networkingModule.loginApi().requestEmailLink(params).execute();
            success = response.isSuccessful();
        } catch (Exception e) {
        }

        final boolean successFinal = success;

        // Toasts must be shown from the main thread, so the toast is posted to the main looper;
        // successFinal is the effectively final copy the lambda needs.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(RequestEmailLinkService.this,
                successFinal ? R.string.login_email_sent : R.string.login_email_fail,
                Toast.LENGTH_SHORT).show());

        // Posted from the worker thread, after the toast is queued but not necessarily shown.
        EventBus.getInstance().post(new EmailCompletedEvent(success));
    }
}
