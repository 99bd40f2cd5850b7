/*
 * Frees storage by deleting files from the app's external files directory on a background thread,
 * sparing every file still referenced by an entry that is uploading or pending.
 */
package com.calvetec.fieldnotesv3.util;

import android.content.Context;

import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class StorageHelper {
    /**
     * Deletes, on a background thread, the media files that no entry waiting to upload still needs.
     */
    public static void clearData(Context context) {
        // Resolved on the calling thread; only the database query and the deletion run on the new
        // one.
        final File mediaDirectory = context.getExternalFilesDir(null);
        new Thread(() -> {
            Set<String> pending = new HashSet<>();
            // Both the media file and its preview are kept for every entry not yet uploaded.
            for (Entry entry : new EntryDbAdapter().fetchUploadingOrPending()) {
                pending.add(entry.getFilePath());
                pending.add(entry.getPreviewFilePath());
            }
            // listFiles gives null when the directory is missing or unreadable, and then nothing
            // is deleted.
            File[] files = mediaDirectory != null ? mediaDirectory.listFiles() : null;
            if (files == null) {
                return;
            }
            for (File file : files) {
                // Subdirectories are left alone, and a file survives only when its absolute path
                // equals a stored path exactly.
                if (file.isFile() && !pending.contains(file.getAbsolutePath())) {
                    file.delete();
                }
            }
        }).start();
    }
}
