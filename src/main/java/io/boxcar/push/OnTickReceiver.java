/*
 * On each broadcast, loads the saved tags and last alias from the registrar and reads the
 * "unregister" setting from the notification database. Unless that setting is true, it queues a
 * RegisterCheckTask on the registrar's task queue. A queue failure is wrapped in BasePushException
 * and logged, not rethrown.
 */
package io.boxcar.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.push.BasePushException;
import app.push.registration.PushRegistrationMachine;
import app.push.registration.RegisterCheckTask;
import storage.StorageException;
import storage.Transactional;
import app.db.migration.NotificationDatabase;

import io.boxcar.push.dispatch.TaskQueueException;

import java.util.List;

public class OnTickReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		PushRegistrationMachine reg = (PushRegistrationMachine) Boxcar.getRegistrar(context);
		List<String> tags = reg.loadTags();
		String alias = reg.loadLastAlias();
		// The read runs inside a transaction that the finally block always ends, whether or not
		// the read succeeds.
		Transactional.Transaction transaction = ((NotificationDatabase) reg.store).beginTransaction(true);
		boolean unregister = false;
		try {
			unregister = ((NotificationDatabase) reg.store).getBooleanSetting("unregister");
		} catch (StorageException e) {
			// an unreadable setting counts as not unregistered
		} finally {
			((NotificationDatabase) reg.store).endTransaction(transaction);
		}
		if (!unregister) {
			try {
				try {
					// The task gets the tags and alias loaded above, so it checks against the
					// stored registration state.
					reg.taskQueue.enqueue(new RegisterCheckTask(reg, context, alias, tags));
				} catch (TaskQueueException e) {
					throw new BasePushException(e);
				}
			} catch (BXCException e) {
				Log.e("BXCF", "Error checking registration", e);
			}
		}
	}
}
