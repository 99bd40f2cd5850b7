/*
 * Walks a first launch through login. EntryActivity with no user starts LogInActivity, which
 * refuses an unticked terms box, then a malformed email, then a wrong code, and finally accepts
 * code 2468. Success stores the API key and push alias, downloads two projects and the tasks of
 * one, and registers the device for push under the alias. It then opens ProjectDetailActivity,
 * which is also where a fresh EntryActivity goes afterwards.
 */
package com.calvetec.fieldnotesv3.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calvetec.fieldnotesv3.EntryActivity;
import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.application.TestFieldNotesApplication;
import com.calvetec.fieldnotesv3.db.AssignedTaskDbAdapter;
import com.calvetec.fieldnotesv3.db.ProjectDbAdapter;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.ui.projectdetail.ProjectDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PushServerStub;

@RunWith(RobolectricTestRunner.class)
public class LogInTest {
    @Test
    public void logsInWithEmailAndCodeAfterRefusingBadInput() {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class, shadowOf(entry).getNextStartedActivity()).setup().get();
        EditText email = login.findViewById(R.id.activity_log_in_email);
        CheckBox terms = login.findViewById(R.id.activity_log_in_check_box);
        View next = login.findViewById(R.id.activity_log_in_button_login);

        email.setText("agent@example.com");
        next.performClick();
        // The email is valid but the terms box is unticked, and the terms dialog appears, so the
        // terms check runs before the email check.
        assertEquals(login.getString(R.string.please_accept_terms), Jobs.dialogMessage());

        terms.setChecked(true);
        email.setText("not an email");
        next.performClick();
        assertEquals(login.getString(R.string.please_enter_valid_email), Jobs.dialogMessage());

        email.setText("agent@example.com");
        next.performClick();
        View codeStep = login.findViewById(R.id.activity_log_in_password_container);
        // A valid email with the terms ticked reveals the code field instead of logging in.
        Jobs.waitFor("the code step", () -> codeStep.getVisibility() == View.VISIBLE);

        EditText code = login.findViewById(R.id.activity_log_in_password);
        code.setText("1111");
        next.performClick();
        Jobs.waitFor("the refusal", () -> login.getString(R.string.login_check_email_password).equals(Jobs.dialogMessage()));
        assertNull(User.getInstance(login).getApiKey());

        code.setText("2468");
        next.performClick();
        // The activity finishes once it has started ProjectDetailActivity, so finishing is the
        // sign that login completed.
        Jobs.waitFor("the project screen", () -> login.isFinishing());
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(ProjectDetailActivity.class.getName(), started.getComponent().getClassName());

        User user = User.getInstance(login);
        assertEquals("agent-api-key", user.getApiKey());
        assertEquals("agent-alias", user.getPushAlias());
        assertEquals(2, new ProjectDbAdapter().fetchAllIds().size());
        // Both projects have tasks, so the first by name, "Bridge inspection", has its tasks downloaded.
        assertEquals(1, new AssignedTaskDbAdapter().fetchByProjectId(2).length);
        assertEquals(0, new AssignedTaskDbAdapter().fetchByProjectId(1).length);

        // Scans every device the push stub holds, since the check is by alias rather than by key.
        Jobs.waitFor("push registration under the user's alias", () -> {
            for (PushServerStub.Device device : TestFieldNotesApplication.servers.push.devices.values()) {
                if ("agent-alias".equals(device.alias)) {
                    return true;
                }
            }
            return false;
        });
        assertTrue(user.isValid());

        // From now on the app opens on the projects.
        EntryActivity again = Robolectric.buildActivity(EntryActivity.class).setup().get();
        // With a valid user stored, EntryActivity goes straight to the projects and skips
        // LogInActivity.
        assertEquals(ProjectDetailActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
