/*
 * Saves a new entry locally, then starts its media upload for the given project. A random UUID is
 * assigned first, the entry is inserted through EntryDbAdapter, and MediaUploader.requestUpload is
 * then called.
 */
package com.calvetec.fieldnotesv3.services;

import android.content.Context;
import android.util.Log;

import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;

import java.util.UUID;

public class EntryManager extends ApiManager {

    private Context mContext;

    public EntryManager(Context context){
        this.mContext = context;
    }

    public void createAndUploadNewEntry(Entry entry, int projectId) {
        // The UUID is set before createEntry so the stored entry already carries it.
        entry.setUuid(UUID.randomUUID().toString());

        EntryDbAdapter dbAdapter = new EntryDbAdapter();
        dbAdapter.createEntry(entry);

        Log.i("FieldNotes", "Starting MediaUploader service - " + entry.getId());

        MediaUploader.requestUpload(mContext, entry, projectId, false);
    }

}
