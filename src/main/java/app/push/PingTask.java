/*
 * Runs one keep-alive check against the push service. It reads the stored last activity time under
 * a transaction and compares it with the current time through Boxcar.isActiveRecently. It then
 * either sends a ping or reports success. The PingCallback it creates carries this task's context
 * and the same current time, and writes that time back after a successful ping.
 */
package app.push;

import android.content.Context;

import io.boxcar.push.Boxcar;
import io.boxcar.push.eventbus.event.PingFailedEvent;
import io.boxcar.push.eventbus.event.PingSuccessEvent;

import storage.Transactional;
import app.db.migration.NotificationDatabase;

import java.util.Calendar;
import java.util.Date;

/**
 * Pings only when registered and Boxcar.isActiveRecently(now, last) is false; a failed read posts a failure
 * event, every other path posts a success event straight away.
 */
public final class PingTask implements Runnable {

    public final Context context;

    public PingTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Boxcar.PushState state = Boxcar.getState(context);
        // Any state other than registered ends the run here, without opening storage or sending
        // anything.
        if (state != Boxcar.PushState.registered) {
            Boxcar.postEvent(new PingSuccessEvent());
            return;
        }
        final Date now = Calendar.getInstance().getTime();
        NotificationDatabase database = (NotificationDatabase) Boxcar.getStorage(context);
        Transactional.Transaction transaction = database.beginTransaction(true);
        try {
            String tag = database.tag;
            Date last = database.getSettingDate("last_activity");
            // Marked right after the read, so the read transaction counts as successful even if
            // sending the ping then throws.
            transaction.markSuccessful();
            if (!Boxcar.isActiveRecently(now, last)) {
                // The ping is started while the transaction is still open; the stored time is only
                // updated later, by the callback's success path.
                Boxcar.sendPing(Boxcar.instance, context, new PingCallback(this, now));
            } else {
                Boxcar.postEvent(new PingSuccessEvent());
            }
        } catch (Exception e) {
            // Catches failures from the read and from sendPing alike, and reports both as a ping
            // failure.
            Boxcar.postEvent(new PingFailedEvent(e));
        } finally {
            database.endTransaction(transaction);
        }
    }
}
