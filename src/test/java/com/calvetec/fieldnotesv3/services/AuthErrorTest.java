/*
 * Drives ProjectManager.downloadAndCreate against the stub web app under two server errors. A
 * minimum app version above the running one makes the download fail and show the upgrade dialog on
 * the open settings screen, while the user stays logged in. A revoked API key makes it fail, log
 * the user out, clear the local projects and start the login screen.
 */
package com.calvetec.fieldnotesv3.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.application.TestFieldNotesApplication;
import com.calvetec.fieldnotesv3.config.Config;
import com.calvetec.fieldnotesv3.db.ProjectDbAdapter;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.network.NetworkingModule;
import com.calvetec.fieldnotesv3.ui.login.LogInActivity;
import com.calvetec.fieldnotesv3.ui.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.WebAppStub;

/**
 * A 426 reply asks the open screen to show the upgrade dialog; a 401 reply logs the user out.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthErrorTest {
    @Test
    public void upgradeRequiredShowsTheDialogAndARevokedKeyLogsOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        User user = Jobs.logIn(app);
        // A screen must be open for the upgrade dialog to appear on.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        WebAppStub.State server = TestFieldNotesApplication.servers.webApp.state;

        // A minimum version of "99" makes the stub refuse the current app version.
        server.minimumAppVersion = "99";
        assertFalse(new ProjectManager(app, new NetworkingModule()).downloadAndCreate());
        // The expected text is the app's own message string formatted with Config.sAppVersion.
        String upgrade = String.format(app.getString(R.string.update_required_message), Config.sAppVersion);
        Jobs.waitFor("the upgrade dialog", () -> upgrade.equals(Jobs.dialogMessage()));
        assertTrue(user.isValid());

        server.minimumAppVersion = null;
        // Clearing the minimum version lets the request through, so only the changed key fails it.
        server.users.get(0).apiKey = "revoked";
        assertFalse(new ProjectManager(app, new NetworkingModule()).downloadAndCreate());
        assertFalse(user.isValid());
        // Logging out removes every stored project.
        assertEquals(0, new ProjectDbAdapter().fetchAllIds().size());
        assertEquals(LogInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
