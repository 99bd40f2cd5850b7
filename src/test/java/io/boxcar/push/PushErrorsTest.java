package io.boxcar.push;

import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.calvetec.fieldnotesv3.application.TestFieldNotesApplication;
import com.calvetec.fieldnotesv3.Jobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.push.registration.PushRegistrationMachine;
import io.boxcar.push.eventbus.event.RegistrationFailedEvent;
import io.boxcar.push.eventbus.event.UnregisterFailedEvent;
import stubs.PushServerStub;

/**
 * Requests the push server refuses (here signed with a secret it no longer accepts) end in the
 * failure event of their own kind.
 */
@RunWith(RobolectricTestRunner.class)
public class PushErrorsTest {
    @Test
    public void refusedUnregistrationAndRegistrationReportTheirOwnFailures() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PushServerStub push = TestFieldNotesApplication.servers.push;
        Jobs.waitFor("push registration", () -> Boxcar.getState(app) == Boxcar.PushState.registered);
        Events events = new Events();
        Boxcar.registerSubscriber(events);
        push.secret = "rotated";

        Boxcar.unregister(app);
        // The failure also drops the gateway token; a registration made before that lands is undone by it.
        PushRegistrationMachine machine = (PushRegistrationMachine) Boxcar.getRegistrar(app);
        Jobs.waitFor("the unregistration failure", () -> events.has(UnregisterFailedEvent.class)
                && Boxcar.getState(app) == Boxcar.PushState.unregistered && machine.loadRegistrationId() == null);
        assertFalse(events.has(RegistrationFailedEvent.class));

        Boxcar.register(app, "agent-alias");
        Jobs.waitFor("the registration failure", () -> events.has(RegistrationFailedEvent.class));
        assertFalse(push.devices.values().stream().anyMatch(d -> "agent-alias".equals(d.alias)));
    }
}
