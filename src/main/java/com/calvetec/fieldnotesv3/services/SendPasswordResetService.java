/*
 * Sends either a login-code email or a password-reset email for an address in the background, then
 * shows a toast on the main thread and posts an EmailCompletedEvent with the result. invoke packs
 * the address and a flag into the intent; onHandleIntent adds the address to the user's common
 * parameters and makes one blocking call to the login endpoint the flag selects.
 */
package com.calvetec.fieldnotesv3.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.event.EmailCompletedEvent;
import com.calvetec.fieldnotesv3.network.NetworkingModule;
import com.calvetec.fieldnotesv3.util.EventBus;

import java.util.HashMap;

import retrofit2.Response;

public class SendPasswordResetService extends IntentService {

    private NetworkingModule networkingModule;

    private static final String EXTRA_EMAIL = "email";
    private static final String EXTRA_LOGIN_CODE = "login_code";
    private static final String TAG = "SendPasswordResetServic";


    public SendPasswordResetService() {
        super("SendPasswordResetServic");
        this.networkingModule = new NetworkingModule();
    }

    /**
     * The string passed as assignmentId is stored under the email extra and later sent as the
     * "email" parameter.
     */
    public static void invoke(Context context, String assignmentId, boolean sendLoginCode) {
        Intent intent = new Intent(context, SendPasswordResetService.class);
        intent.putExtra(EXTRA_EMAIL, assignmentId);
        intent.putExtra(EXTRA_LOGIN_CODE, sendLoginCode);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String email = intent.getStringExtra(EXTRA_EMAIL);
        // Defaults to false, so an intent without the flag asks for a password reset.
        boolean sendLoginCode = intent.getBooleanExtra(EXTRA_LOGIN_CODE, false);

        User user = User.getInstance(this);

        HashMap<String, String> params = networkingModule.getCommonParameters(user);

        // String.valueOf turns a null email into the text "null" instead of throwing.
        params.put("email",String.valueOf(email));

        boolean success = false;
        try {
            // true calls sendLoginCode, false calls sendPasswordReset; both get the same
            // parameters.
            Response<Void> response = sendLoginCode
                    ? networkingModule.loginApi().sendLoginCode(params).execute()
                    : networkingModule.loginApi().sendPasswordReset(params).execute();
            success = response.isSuccessful();
        } catch (Exception e) {
            // The failure is only logged; success stays false and is reported to the user and the
            // EventBus below.
            Log.e(TAG, "Failed when calling reset api: " + e);
        }

        final boolean successFinal = success;

        // Runs on the main thread because toasts need it; the lambda reads sendLoginCode and
        // successFinal, both effectively final.
        new Handler(Looper.getMainLooper()).post(() -> {
            // A failed request shows login_email_fail in either mode; only the confirmation text
            // differs between the two modes.
            int errorString = sendLoginCode ? R.string.login_email_fail : R.string.login_email_fail;

            if (sendLoginCode) {
                Toast.makeText(this, successFinal ? R.string.send_code_confirmation : errorString, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, successFinal ? R.string.send_password_reset_confirmation : errorString, Toast.LENGTH_SHORT).show();
            }

        });

        // Listeners get the same result the toast shows, posted from the worker thread.
        EventBus.getInstance().post(new EmailCompletedEvent(success));
    }
}
