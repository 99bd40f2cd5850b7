package app.push;

import io.boxcar.push.Boxcar;
import io.boxcar.push.eventbus.event.BadgeResetFailedEvent;
import io.boxcar.push.eventbus.event.BadgeResetSuccessEvent;
import io.boxcar.push.eventbus.event.GetBadgeFailedEvent;
import io.boxcar.push.eventbus.event.GetBadgeSuccessEvent;
import io.boxcar.push.eventbus.event.GetTagsFailedEvent;
import io.boxcar.push.eventbus.event.GetTagsSuccessEvent;
import io.boxcar.push.eventbus.event.SetBadgeFailedEvent;
import io.boxcar.push.eventbus.event.SetBadgeSuccessEvent;
import io.boxcar.push.eventbus.event.TrackNotificationFailedEvent;
import io.boxcar.push.eventbus.event.TrackNotificationSuccessEvent;
import io.boxcar.push.model.BXCRegistration;
import io.boxcar.push.model.BXCTrackNotification;
import io.boxcar.push.rest.ServerProxy;

import java.util.List;

import org.json.JSONObject;

/**
 * Turns server proxy callbacks into events handed to Boxcar.a. Callbacks with no matching event,
 * including registration results, are left empty and publish nothing.
 */
public final class ServerCallbackForwarder implements ServerProxy.a_2 {

    @Override
    public void a(BXCTrackNotification trackedNotification) {
        // The event keeps only the tracked notification's target, not the whole record.
        Boxcar.a(new TrackNotificationSuccessEvent(trackedNotification.getTarget()));
    }

    @Override
    public void b() {
        Boxcar.a(new BadgeResetSuccessEvent());
    }

    @Override
    public void c() {
        Boxcar.a(new SetBadgeSuccessEvent());
    }

    @Override
    public void d(Throwable error) {
        Boxcar.a(new BadgeResetFailedEvent(error));
    }

    @Override
    public void e(Throwable error) {
        Boxcar.a(new GetTagsFailedEvent(error));
    }

    @Override
    public void a() {
        // NOP
    }

    @Override
    public void f(Throwable error) {
        Boxcar.a(new GetBadgeFailedEvent(error));

    }

    @Override
    public void a(BXCTrackNotification trackedNotification, Throwable error) {
        // The failure event carries the same target plus the error.
        Boxcar.a(new TrackNotificationFailedEvent(trackedNotification.getTarget(), error));
    }

    @Override
    public void a(Throwable error) {
        Boxcar.a(new SetBadgeFailedEvent(error));
    }

    @Override
    public void a(int statusCode) {
        // The int argument becomes the value of the badge success event.
        Boxcar.a(new GetBadgeSuccessEvent(statusCode));
    }

    @Override
    public void a(BXCRegistration event, JSONObject response) {
        // NOP
    }

    @Override
    public void a(BXCRegistration event, Throwable error) {
        // NOP
    }

    @Override
    public void b(Throwable error) {
        // NOP
    }

    @Override
    public void c(Throwable error) {
        // NOP
    }

    @Override
    public void d() {
        // NOP
    }

    @Override
    public void a(List<String> tags) {
        Boxcar.a(new GetTagsSuccessEvent(tags));
    }
}
