/*
 * Reports a batch of message ids to the server as read, one at a time, through MessagingManager.
 * MessagingHelper's stored set of pending mark-as-read ids is kept in step with each outcome.
 * Callers start it with invoke, which packs the id list into the intent. onHandleIntent then runs
 * on the IntentService worker thread, so the blocking calls stay off the main thread.
 */
package com.calvetec.fieldnotesv3.messaging;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calvetec.fieldnotesv3.network.NetworkingModule;
import com.calvetec.fieldnotesv3.services.MessagingManager;

import java.util.ArrayList;

public class MarkAsReadService extends IntentService {

  private static final String TAG = "MarkAsReadService";

  private NetworkingModule networkingModule = new NetworkingModule();

  private static final String ARGS_ID_LIST = "id_list";

  public MarkAsReadService() {
    super("MarkAsReadService");
  }

  public static void invoke(Context context, ArrayList<Integer> messageIdList) {
    Intent i = new Intent(context, MarkAsReadService.class);
    i.putExtra(ARGS_ID_LIST, messageIdList);

    context.startService(i);
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    MessagingManager messagingManager = new MessagingManager(this, networkingModule);

    // A missing extra gives null, and the intent is then ignored.
    ArrayList<Integer> messageIdList = intent.getIntegerArrayListExtra(ARGS_ID_LIST);
    if (messageIdList != null) {
      for (int messageId : messageIdList) {
        Log.d(TAG, "=> Marking message: " + messageId + " as read");
        // Success removes the id from the stored pending set, including any leftover from an
        // earlier failure. Failure adds it, so getMessagesToMark returns it later.
        if (messagingManager.markMessageAsRead(messageId)) {
          MessagingHelper.updateMessageToMarkAsReadList(this, messageId, false);
          Log.d(TAG, "=> MESSAGE " + messageId + " is now marked read");
        } else {
          MessagingHelper.updateMessageToMarkAsReadList(this, messageId, true);
          Log.d(TAG, "=> MESSAGE " + messageId + " FAILED TO MARK");
        }
      }
    }
  }
}
