/*
 * The first test logs in, waits for the push stub to hold a device with alias "agent-alias", and
 * rebuilds the registrar from stored state. It then drives tags, badge, ping, time-tick and
 * unregister calls, each checked through an Events subscriber and the stub's device record. The
 * second test checks that a separately built BXCNotification is found in a set holding the first,
 * and that the content-available flag survives a Parcel round trip.
 */
package io.boxcar.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.application.TestFieldNotesApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import app.push.callback.BaseServerProxy;
import app.push.registration.PushRegistrationMachine;

import io.boxcar.push.eventbus.event.BadgeResetSuccessEvent;
import io.boxcar.push.eventbus.event.GetBadgeSuccessEvent;
import io.boxcar.push.eventbus.event.GetTagsSuccessEvent;
import io.boxcar.push.eventbus.event.PingSuccessEvent;
import io.boxcar.push.eventbus.event.SetBadgeSuccessEvent;
import io.boxcar.push.eventbus.event.UnregisterSuccessEvent;
import io.boxcar.push.model.BXCNotification;
import stubs.PushServerStub;

/**
 * The push library's public calls each reach the push server and come back as their event.
 */
@RunWith(RobolectricTestRunner.class)
public class PushCallsTest {
    @Test
    public void restoresItsRegistrationAndAnswersTagsBadgePingTickAndUnregister() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Jobs.logIn(app);
        PushServerStub push = TestFieldNotesApplication.servers.push;
        Jobs.waitFor("push registration", () -> push.devices.values().stream().anyMatch(d -> "agent-alias".equals(d.alias)));
        // The device the stub holds after logging in; the badge checks below read its fields.
        PushServerStub.Device device = push.devices.values().iterator().next();
        // As at the next start, the registration is rebuilt from what was stored.
        Boxcar.registrar = null;
        PushRegistrationMachine restored = (PushRegistrationMachine) Boxcar.getRegistrar(app);
        assertEquals(Boxcar.PushState.registered, Boxcar.getState(app));
        // The rebuilt registrar must point at the same server-side device id that registration
        // produced.
        assertEquals(Long.valueOf(device.id), ((BaseServerProxy) restored.server).deviceId);
        Events events = new Events();
        // Subscribed only after the rebuild, so the events collected come from the calls below.
        Boxcar.registerSubscriber(events);

        Boxcar.getTags(app);
        Jobs.waitFor("the tags", () -> events.has(GetTagsSuccessEvent.class));
        // The reply lists the stub's existing tags in order.
        assertEquals(Arrays.asList("all", "agents"), events.last(GetTagsSuccessEvent.class).getTags());

        Boxcar.setBadge(app, 4);
        Jobs.waitFor("the badge set", () -> events.has(SetBadgeSuccessEvent.class));
        // The count is stored on the server-side device, and getBadge then reads the same 4 back.
        assertEquals(4, device.badge);
        Boxcar.getBadge(app);
        Jobs.waitFor("the badge", () -> events.has(GetBadgeSuccessEvent.class));
        assertEquals(4, events.last(GetBadgeSuccessEvent.class).getCount());
        Boxcar.cleanBadge(app);
        Jobs.waitFor("the badge reset", () -> events.has(BadgeResetSuccessEvent.class));
        // cleanBadge resets the server-side count to 0.
        assertEquals(0, device.badge);

        Boxcar.appBecameActive(app);
        Jobs.waitFor("the ping", () -> events.has(PingSuccessEvent.class));

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // The tick must leave the registration in place.
        Jobs.waitFor("the check on the tick", () -> Boxcar.getState(app) == Boxcar.PushState.registered);

        Boxcar.unregister(app);
        Jobs.waitFor("unregistered", () -> events.has(UnregisterSuccessEvent.class) && push.devices.isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Gives anything the tick started a second to reach the stub before checking that
        // unregistering was not undone.
        Thread.sleep(1000);
        Jobs.waitFor("a tick after unregistering", () -> true);
        assertTrue(push.devices.isEmpty());
    }

    @Test
    public void aNotificationIsOneInASetAndKeepsItsContentFlagThroughAParcel() {
        BXCNotification notification = new BXCNotification("n1", "New message", false, null, 0, null, null, new Date(), true, null);
        HashSet<BXCNotification> seen = new HashSet<>();
        seen.add(notification);
        // Built separately, with its own new Date(), yet the set must find it, so equals and
        // hashCode agree for the two.
        assertTrue(seen.contains(new BXCNotification("n1", "New message", false, null, 0, null, null, new Date(), true, null)));

        Parcel parcel = Parcel.obtain();
        notification.writeToParcel(parcel, 0);
        // Rewinds to the start, since writing leaves the position at the end of the data.
        parcel.setDataPosition(0);
        assertTrue(BXCNotification.CREATOR.createFromParcel(parcel).isContentAvailable());
    }
}
