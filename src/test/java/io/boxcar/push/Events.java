/*
 * Each onEvent overload appends its event to received, which has and last then search; tests pass
 * an instance to Boxcar.registerSubscriber and poll it while events arrive.
 */
package io.boxcar.push;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.boxcar.push.eventbus.event.BadgeResetSuccessEvent;
import io.boxcar.push.eventbus.event.GetBadgeSuccessEvent;
import io.boxcar.push.eventbus.event.GetTagsSuccessEvent;
import io.boxcar.push.eventbus.event.PingSuccessEvent;
import io.boxcar.push.eventbus.event.RegistrationFailedEvent;
import io.boxcar.push.eventbus.event.RegistrationSuccessEvent;
import io.boxcar.push.eventbus.event.SetBadgeSuccessEvent;
import io.boxcar.push.eventbus.event.UnregisterFailedEvent;
import io.boxcar.push.eventbus.event.UnregisterSuccessEvent;

/**
 * Test helper: collects the push library's events, as an app subscribed with
 * Boxcar.registerSubscriber would receive them.
 */
public class Events {
    /**
     * A CopyOnWriteArrayList lets the test thread iterate while events may be appended from
     * another thread, without a ConcurrentModificationException.
     */
    public final List<Object> received = new CopyOnWriteArrayList<>();

    public boolean has(Class<?> type) {
        return received.stream().anyMatch(type::isInstance);
    }

    /**
     * Scans the whole list and keeps the latest match, so for [tagsA, ping, tagsB]
     * last(GetTagsSuccessEvent.class) gives tagsB; with no match, found stays null and
     * type.cast(null) returns null.
     */
    public <T> T last(Class<T> type) {
        Object found = null;
        for (Object event : received) {
            found = type.isInstance(event) ? event : found;
        }
        return type.cast(found);
    }

    /**
     * Only these nine event types are recorded; an event of any other type finds no overload here.
     */
    public void onEvent(GetTagsSuccessEvent event) { received.add(event); }
    public void onEvent(SetBadgeSuccessEvent event) { received.add(event); }
    public void onEvent(GetBadgeSuccessEvent event) { received.add(event); }
    public void onEvent(BadgeResetSuccessEvent event) { received.add(event); }
    public void onEvent(PingSuccessEvent event) { received.add(event); }
    public void onEvent(RegistrationSuccessEvent event) { received.add(event); }
    public void onEvent(RegistrationFailedEvent event) { received.add(event); }
    public void onEvent(UnregisterSuccessEvent event) { received.add(event); }
    public void onEvent(UnregisterFailedEvent event) { received.add(event); }
}
