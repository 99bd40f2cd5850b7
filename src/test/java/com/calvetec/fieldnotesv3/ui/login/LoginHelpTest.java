/*
 * Exercises two paths of LogInActivity outside the normal login. Typing a configuration name into
 * the email field switches the app's servers to that configuration, which then shows on the login
 * and settings screens until the production button restores the default. A valid email brings up
 * the code step, whose send-code button runs one service and puts a send_login_code message for
 * that email in the web app stub's outbox.
 */
package com.calvetec.fieldnotesv3.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.application.TestFieldNotesApplication;
import com.calvetec.fieldnotesv3.config.Config;
import com.calvetec.fieldnotesv3.config.ServerConfiguration;
import com.calvetec.fieldnotesv3.ui.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Switching servers by configuration name, and the login code sent by email.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginHelpTest {
    @Test
    public void configurationNameSwitchesServersAndProductionButtonRestoresThem() {
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        TextView label = login.findViewById(R.id.version_information_configuration);
        assertEquals("test", label.getText().toString());
        ((CheckBox) login.findViewById(R.id.activity_log_in_check_box)).setChecked(true);
        EditText email = login.findViewById(R.id.activity_log_in_email);

        // "staging" is a configuration name, not an email, so pressing the login button switches
        // to it instead of validating an address, and the field is then cleared.
        email.setText("staging");
        login.findViewById(R.id.activity_log_in_button_login).performClick();
        // The expected servers come from the same configuration list the app reads, so the test
        // hard-codes no addresses.
        ServerConfiguration staging = ServerConfiguration.getConfigurations(login).get("staging");
        assertEquals(staging.webapp, Config.getWebAppServer());
        assertEquals(staging.discovery, Config.getDiscoveryServer());
        assertEquals("staging", label.getText().toString());
        assertEquals("", email.getText().toString());
        // A settings screen opened afterwards also shows the switched configuration, so the choice
        // outlives the login screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("staging", ((TextView) settings.findViewById(R.id.version_information_configuration)).getText().toString());

        login.findViewById(R.id.activity_log_in_switch_to_production_button).performClick();
        assertTrue(Config.isDefaultServer(login));
        assertEquals(View.GONE, label.getVisibility());
    }

    @Test
    public void sendsALoginCodeForANumericCode() throws Exception {
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.activity_log_in_check_box)).setChecked(true);
        ((EditText) login.findViewById(R.id.activity_log_in_email)).setText("agent@example.com");
        login.findViewById(R.id.activity_log_in_button_login).performClick();
        View reset = login.findViewById(R.id.activity_log_in_button_reset_password);
        // The reset button appears only on the code step, so its visibility marks that the email
        // was accepted.
        Jobs.waitFor("the code step", () -> reset.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.send_code_button),
                ((TextView) login.findViewById(R.id.activity_log_in_button_reset_text)).getText().toString());

        reset.performClick();
        // Pressing send code queues exactly one service, which Jobs.runServices runs and returns.
        assertEquals(1, Jobs.runServices().size());
        assertEquals(login.getString(R.string.send_code_confirmation), ShadowToast.getTextOfLatestToast());
        assertEquals("send_login_code agent@example.com", TestFieldNotesApplication.servers.webApp.state.outbox.get(0));
    }
}
