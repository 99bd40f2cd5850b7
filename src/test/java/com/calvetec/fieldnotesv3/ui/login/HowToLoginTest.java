/*
 * Opens HowToLoginActivity for task 11 after logging in and waits for the flipper to show its
 * second child. It checks that the URL and code shown match the web app stub. It then taps the
 * email button and expects a login_link message for the user's email and task 11 in the stub's
 * outbox, a confirmation toast and a hidden spinner.
 */
package com.calvetec.fieldnotesv3.ui.login;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.application.TestFieldNotesApplication;
import com.calvetec.fieldnotesv3.db.ProjectDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.WebAppStub;

@RunWith(RobolectricTestRunner.class)
public class HowToLoginTest {
    @Test
    public void showsTheWebLoginAndEmailsTheLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Jobs.logIn(app);
        Intent intent = new Intent(app, HowToLoginActivity.class)
                .putExtra("Project", new ProjectDbAdapter().fetchById(1)).putExtra("taskId", 11);
        HowToLoginActivity screen = Robolectric.buildActivity(HowToLoginActivity.class, intent).setup().get();
        ViewFlipper flipper = screen.findViewById(R.id.activity_how_to_login_view_flipper);
        // Child 1 is the page with the login details; the text views are read only after it shows.
        Jobs.waitFor("the login information", () -> flipper.getDisplayedChild() == 1);
        WebAppStub webApp = TestFieldNotesApplication.servers.webApp;
        assertEquals(webApp.url() + "login", ((TextView) screen.findViewById(R.id.activity_how_to_login_url)).getText().toString());
        // The expected code is the one the stub holds for task 11, not a literal.
        assertEquals(webApp.state.loginCodes.get(11), ((TextView) screen.findViewById(R.id.activity_how_to_login_code)).getText().toString());

        screen.findViewById(R.id.activity_how_to_login_email_link_button).performClick();
        // The email request runs as a service, so the outbox is checked only after
        // Jobs.runServices has run the queued work.
        Jobs.runServices();
        assertEquals(screen.getString(R.string.login_email_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("login_link agent@example.com 11", webApp.state.outbox.get(0));
        View progress = screen.findViewById(R.id.activity_how_to_login__email_progress_indicator);
        Jobs.waitFor("the spinner hidden", () -> progress.getVisibility() == View.GONE);
    }
}
