package com.calvetec.fieldnotesv3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.network.NetworkingModule;
import com.calvetec.fieldnotesv3.services.ApiManager;
import com.calvetec.fieldnotesv3.services.AssignedTaskManager;
import com.calvetec.fieldnotesv3.services.ProjectManager;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Test helper: lets the main looper and the app's background work run until a condition holds.
 */
public final class Jobs {
    private Jobs() {
    }

    /**
     * Logs the seeded agent in and downloads every project's tasks, as the login screen does.
     */
    public static User logIn(Context context) throws Exception {
        User user = User.getInstance(context);
        user.setEmail("agent@example.com");
        user.setInvitationCode("2468");
        ApiManager.UserLoginInfo info = new ApiManager().logInUser(user);
        user.setApiKey(info.getApiKey());
        user.setPushParameters(info.getPushAlias());
        new ProjectManager(context, new NetworkingModule()).downloadAndCreate();
        for (int projectId : new int[]{1, 2}) {
            new AssignedTaskManager(context, new NetworkingModule()).downloadAndCreate(projectId);
        }
        return user;
    }

    /**
     * The message of the dialog shown last, or null.
     */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
