package com.calvetec.fieldnotesv3.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calvetec.fieldnotesv3.db.DatabaseConnection;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.ui.login.LogInActivity;

import io.boxcar.push.BXCException;
import io.boxcar.push.Boxcar;

public class LoginHelper {
    private static final String TAG = "LoginHelper";

    /**
     * Unregisters push, clears the user and the database and opens the login screen.
     */
    public static void logOut(Context context) {
        try {
            Boxcar.unregister(context);
        } catch (BXCException e) {
            Log.w(TAG, "Push unregistration failed", e);
        }
        clearUserAndShowLogIn(context);
    }

    /**
     * Called with the code of a failed reply, from any thread: 401 and 403 log the user out, 426
     * asks for an upgrade.
     */
    public static void logoutOnAuthError(Context context, int code) {
        if (code == 401 || code == 403) {
            clearUserAndShowLogIn(context);
        } else if (code == 426) {
            EventBus.post(new UpgradeRequiredEvent());
        }
    }

    private static void clearUserAndShowLogIn(Context context) {
        User.getInstance(context).clearData();
        DatabaseConnection.getInstance().deleteDatabaseTables();
        Intent intent = new Intent(context, LogInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
