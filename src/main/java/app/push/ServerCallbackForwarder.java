/*
 * Each callback that does post something posts exactly one event, and the method names do not
 * predict the event. onCancelled reports a badge reset success, onFinished a set badge success,
 * onStatusCode a get badge success, onCreateFailed a get badge failure and onSyncFailed a get tags
 * failure. Subscribers depend on these pairings, so renaming or swapping a mapping changes which
 * listener fires.
 */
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
 * Turns server proxy callbacks into events handed to Boxcar.postEvent. Callbacks with no matching event,
 * including registration results, are left empty and publish nothing.
 */
public final class ServerCallbackForwarder implements ServerProxy.ServerCallback {

    @Override
    public void onTrackSucceeded(BXCTrackNotification trackedNotification) {
        // getTarget is called on the argument directly, so a null notification throws here before
        // anything is posted.
        Boxcar.postEvent(new TrackNotificationSuccessEvent(trackedNotification.getTarget()));
    }

    @Override
    public void onCancelled() {
        // A cancellation is reported as a successful badge reset.
        Boxcar.postEvent(new BadgeResetSuccessEvent());
    }

    @Override
    public void onFinished() {
        // Completion is reported as a successful badge set, with no payload.
        Boxcar.postEvent(new SetBadgeSuccessEvent());
    }

    @Override
    public void onDeliveryFailed(Throwable error) {
        // A delivery failure is reported as a failed badge reset, and the error is passed along.
        Boxcar.postEvent(new BadgeResetFailedEvent(error));
    }

    @Override
    public void onSyncFailed(Throwable error) {
        // A sync failure is reported as a failed tags fetch.
        Boxcar.postEvent(new GetTagsFailedEvent(error));
    }

    @Override
    public void onSuccess() {
        // NOP
    }

    @Override
    public void onCreateFailed(Throwable error) {
        // A create failure is reported as a failed badge fetch.
        Boxcar.postEvent(new GetBadgeFailedEvent(error));

    }

    @Override
    public void onTrackFailed(BXCTrackNotification trackedNotification, Throwable error) {
        // As on success, the target is read from the notification, so null input throws before
        // posting.
        Boxcar.postEvent(new TrackNotificationFailedEvent(trackedNotification.getTarget(), error));
    }

    @Override
    public void onFailure(Throwable error) {
        // A general failure is reported as a failed badge set.
        Boxcar.postEvent(new SetBadgeFailedEvent(error));
    }

    @Override
    public void onStatusCode(int statusCode) {
        // The int received is the event's only argument; for example, a call with 3 posts
        // GetBadgeSuccessEvent(3).
        Boxcar.postEvent(new GetBadgeSuccessEvent(statusCode));
    }

    @Override
    public void onRegistrationSucceeded(BXCRegistration event, JSONObject response) {
        // NOP
    }

    @Override
    public void onRegistrationFailed(BXCRegistration event, Throwable error) {
        // NOP
    }

    @Override
    public void onUnregisterFailed(Throwable error) {
        // NOP
    }

    /**
     * Network errors produce no event, so listeners learn nothing of them through this class.
     */
    @Override
    public void onNetworkError(Throwable error) {
        // NOP
    }

    @Override
    public void onStarted() {
        // NOP
    }

    @Override
    public void onTagsReceived(List<String> tags) {
        // The list is handed to the event as received.
        Boxcar.postEvent(new GetTagsSuccessEvent(tags));
    }
}
