package com.calvetec.fieldnotesv3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.network.NetworkingModule;
import com.calvetec.fieldnotesv3.services.ApiManager;
import com.calvetec.fieldnotesv3.services.AssignedTaskManager;
import com.calvetec.fieldnotesv3.services.ProjectManager;

import io.boxcar.push.Boxcar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import java.util.function.BooleanSupplier;

/**
 * Test helper: lets the main looper and the app's background work run until a condition holds.
 */
public final class Jobs {
    private Jobs() {
    }

    /**
     * Logs the seeded agent in, registers push under its alias and downloads every project's tasks,
     * as the login screen does.
     */
    public static User logIn(Context context) throws Exception {
        User user = User.getInstance(context);
        user.setEmail("agent@example.com");
        user.setInvitationCode("2468");
        ApiManager.UserLoginInfo info = new ApiManager().logInUser(user);
        user.setApiKey(info.getApiKey());
        user.setPushParameters(info.getPushAlias());
        Boxcar.register(context, info.getPushAlias());
        new ProjectManager(context, new NetworkingModule()).downloadAndCreate();
        for (int projectId : new int[]{1, 2}) {
            new AssignedTaskManager(context, new NetworkingModule()).downloadAndCreate(projectId);
        }
        return user;
    }

    /**
     * Runs the IntentServices the app started, and those they start, as the platform would; returns
     * their names in order.
     */
    public static List<String> runServices() throws ClassNotFoundException {
        List<String> ran = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
                ran.add(service.getSimpleName());
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ran;
    }

    /**
     * Writes a JPEG of noise, larger than one upload chunk, as a camera would.
     */
    public static File photo(File file) throws IOException {
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                picture.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * The message of the dialog shown last, or null.
     */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * The app's clock moves on with the wait, so its delayed work runs too.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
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
