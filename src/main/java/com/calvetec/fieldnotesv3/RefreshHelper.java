/*
 * Queues an upload request for every entry the database reports as not uploaded, tagged with the
 * current project, unless uploads are paused in settings.
 */
package com.calvetec.fieldnotesv3;

import android.content.Context;

import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.services.MediaUploader;
import com.calvetec.fieldnotesv3.util.ProjectHelper;
import com.calvetec.fieldnotesv3.util.Settings;

public class RefreshHelper {
    /**
     * One adapter instance shared by every refreshUploads call.
     */
    private static EntryDbAdapter sEntryDbAdapter = new EntryDbAdapter();

    public static void refreshUploads(Context context) {
        int activeProjectId = ProjectHelper.getCurrentProjectId(context);
        // While uploads are paused nothing is requested; nothing here resumes them.
        if (!Settings.getPausedUploadState(context)) {
            Entry[] entries = sEntryDbAdapter.fetchNotUploaded();
            for (Entry each : entries) {
                // Each entry is requested with the project id read before the loop, so all entries
                // get the same project.
                MediaUploader.requestUpload(context, each, activeProjectId, false);
            }
        }
    }

}
