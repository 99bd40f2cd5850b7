package app.push;

import android.content.Context;

import io.boxcar.push.Boxcar;
import io.boxcar.push.eventbus.event.PingSuccessEvent;

import app.push.client.storage.Database;
import app.db.migration.NotificationDatabase;

import java.util.Calendar;
import java.util.Date;

/**
 * Pings only when registered and Boxcar.a(now, last) is false; every other path posts a success
 * event straight away.
 */
public final class PingTask implements Runnable {

    public final Context context;

    public PingTask(Context instance) {
        context = instance;
    }

    @Override
    public void run() {
        Boxcar.PushState state = Boxcar.getState(context);
        // An unregistered device reports success without pinging.
        if (state != Boxcar.PushState.registered) {
            Boxcar.a(new PingSuccessEvent());
            return;
        }
        final Date now = Calendar.getInstance().getTime();
        NotificationDatabase database = (NotificationDatabase) Boxcar.f(context);
        Database.Transaction transaction = database.beginTransaction(true);
        try {
            String tag = database.tag;
            Date last = database.getDate("last_activity");
            // Marked successful right after the read, before any ping starts.
            transaction.setSuccessful();
            if (!Boxcar.a(now, last)) {
                // now is handed on so the callback stores the time the ping began, not when it
                // finished.
                Boxcar.a(Boxcar.f, context, new PingCallback(this, now));
            } else {
                Boxcar.a(new PingSuccessEvent());
            }
        } catch (Exception e) {
        } finally {
            database.endTransaction(transaction);
        }
    }
}
