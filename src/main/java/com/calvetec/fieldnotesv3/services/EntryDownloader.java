/*
 * Downloads one entry from the server, records it locally as complete and posts
 * NewEntryAvailableEvent for its task. AssignedTaskManager starts it with entryId and taskId
 * extras, and the IntentService handles each request in turn on its worker thread. onHandleIntent
 * skips entries that are already complete, calls the entry API and hands the body to
 * parseEntryResponse, which picks the poster and media URLs and builds a new Entry. That result is
 * either inserted as a new row or copied into the paths and state of the existing one.
 */
package com.calvetec.fieldnotesv3.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.calvetec.fieldnotesv3.config.Config;
import com.calvetec.fieldnotesv3.data.DeviceInfo;
import com.calvetec.fieldnotesv3.data.api.ApiEntry;
import com.calvetec.fieldnotesv3.data.api.ApiUrl;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.db.User;
import com.calvetec.fieldnotesv3.event.NewEntryAvailableEvent;
import com.calvetec.fieldnotesv3.network.NetworkingModule;
import com.calvetec.fieldnotesv3.util.EventBus;

import java.io.File;

import retrofit2.Response;

/**
 * Service used for downloading a single entry. It is started by the Assigned Tasks sync for any
 * entries that need to be pulled.
 */
public class EntryDownloader extends IntentService {

  private static final String TAG = "EntryDownloader";

  private NetworkingModule networkingModule = new NetworkingModule();

  private int mEntryId;
  private int mAssignedTaskId;
  private EntryDbAdapter mEntryDbAdapter = new EntryDbAdapter();

  public EntryDownloader() {
    super("EntryDownloader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Missing extras default to 0, which is then used as the entry id for both the lookup and the
    // request.
    mEntryId = intent.getIntExtra("entryId", 0);
    mAssignedTaskId = intent.getIntExtra("taskId", 0);

    // first see if we need to download this file
    Entry entry = mEntryDbAdapter.fetchByEntryId(mEntryId);
    // An already complete entry needs no request. Any other state, or no local row, goes on to
    // download.
    if (entry != null && entry.getState() == Entry.STATE_ENTRY_COMPLETE) {
      return;
    }

    User user = User.getInstance(this);

    try {
      Response<ApiEntry> response =
          networkingModule.entryApi().download(mEntryId, user.getApiKey(), Config.sResourceLangCode,
              Config.sAppVersion, new DeviceInfo().getJsonString()).execute();
        // The body is read without checking isSuccessful. On an error response it is null, so
        // parseEntryResponse returns null and nothing is stored or posted.
        ApiEntry apiEntry = response.body();
      Entry newEntry = parseEntryResponse(apiEntry);
      if (newEntry != null) {
        if (entry == null ) {
          new EntryDbAdapter().createEntry(newEntry);
        } else {
          // drop the old local media file and take the paths of the downloaded entry
          try {
            // A null old path throws here and is only logged, so the update still goes ahead.
            File oldFile = new File(entry.getFilePath());
            oldFile.delete();
          } catch (Exception e) {
            Log.d(TAG, "Failed to delete media file", e);
          }
          entry.setRemotePreviewPath(newEntry.getRemotePreviewPath());
          entry.setFilePath(newEntry.getFilePath());
          entry.setState(Entry.STATE_ENTRY_COMPLETE);
          new EntryDbAdapter().updateEntry(entry);
        }
        // Posted for both a new and an updated entry, with the task id taken from the intent
        // rather than from the response.
        EventBus.post(new NewEntryAvailableEvent(mAssignedTaskId));
      }
    } catch (Exception e) {
      // Any network or database failure is logged, and the intent is dropped.
      Log.w(TAG, "Invalid entry: "
              + e);
    }
  }

  private Entry parseEntryResponse(ApiEntry apiEntry) {
    try {
      String previewPath = null;
      String tmpMediaPath = null;
      // "optimized" always sets the media path, while "original" fills it only when it is still
      // empty, so [original A, optimized B] and [optimized B, original A] both give B. Other types
      // are ignored, and with no media URL the path stays null.
      for (ApiUrl apiUrl : apiEntry.getUrlList()) {
        if (apiUrl.getType().equals("poster")) {
          previewPath = apiUrl.getLocation();
        } else if (apiUrl.getType().equals("optimized")) {
          tmpMediaPath = apiUrl.getLocation();
        } else if (apiUrl.getType().equals("original")) {
          if (tmpMediaPath == null) {
            tmpMediaPath = apiUrl.getLocation();
          }
        }
      }
      // set file path to the remote url of the optimized (or original) media, not the poster
      Entry e = new Entry(mAssignedTaskId,
                        apiEntry.getDescription(),
                        0.0D,
                        0.0D,
                        null,
                        tmpMediaPath,
                        previewPath,
                        getMediaTypeFromString(apiEntry.getType()),
                        0);

      // The server's entry id is set after construction, and the state is fixed to complete,
      // matching the state onHandleIntent writes for an updated row.
      e.setEntryId(apiEntry.getEntryId());
      e.setState(Entry.STATE_ENTRY_COMPLETE);

      return e;
    } catch (Exception e) {
      Log.e(TAG,
             "Error constructing entry from ApiEntry: "
              + e);
      Bugsnag.notify(e);
    }

    return null;
  }

  /**
   * "photo" gives IMAGE, "video" VIDEO and "audio" AUDIO. Any other string gives TEXT, and null throws
   * NullPointerException.
   */
  public int getMediaTypeFromString(String mediaTypeStr) {
    if (mediaTypeStr.equals("video")) {
      return Entry.VIDEO;
    } else if (mediaTypeStr.equals("audio")) {
      return Entry.AUDIO;
    } else if (mediaTypeStr.equals("photo")) {
      return Entry.IMAGE;
    } else return Entry.TEXT;
  }
}
