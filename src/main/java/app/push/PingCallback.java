/*
 * Receives the outcome of a ping sent by PingTask and turns it into events on the Boxcar bus. A
 * failure only posts PingFailedEvent. A success posts PingSuccessEvent first, then writes the time
 * PingTask captured before sending into the "last_activity" setting, inside a transaction, so the
 * next PingTask run compares against it.
 */
package app.push;

import android.content.Context;

import io.boxcar.push.Boxcar;
import io.boxcar.push.eventbus.event.PingFailedEvent;
import io.boxcar.push.eventbus.event.PingSuccessEvent;

import storage.Transactional;
import app.db.migration.NotificationDatabase;

import java.util.Date;

public class PingCallback implements Boxcar.PingResultCallback {

    public final PingTask pinger;
    /**
     * The moment PingTask read the clock before deciding to ping, not the moment the reply
     * arrived.
     */
    public final Date time;

    public PingCallback(PingTask task, Date time) {
        pinger = task;
        this.time = time;
    }

    @Override
    public void failed(Throwable error) {
        Boxcar.postEvent(new PingFailedEvent(error));
    }

    @Override
    public void success() {
        Boxcar.postEvent(new PingSuccessEvent());
        Context context = pinger.context;
        Date activityTime = this.time;
        NotificationDatabase database = (NotificationDatabase) Boxcar.getStorage(context);
        Transactional.Transaction transaction = database.beginTransaction(false);
        try {
            String tag = database.tag;
            new StringBuilder().append("Storing last activity time: ").append(activityTime).toString();
            // Store the ping time as the last activity
            database.putDateSetting("last_activity", activityTime);
            // Reached only if putDateSetting did not throw, so a failed write is never marked successful.
            transaction.markSuccessful();
        } catch (Exception e) {
            // The error is dropped: the success event has already been posted and no failure event
            // follows, so only the stored time is lost.
            return;
        } finally {
            // Runs on every path, including the early return, so the transaction is always ended.
            database.endTransaction(transaction);
        }
    }
}
