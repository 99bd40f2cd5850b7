package com.calvetec.fieldnotesv3.services;

import android.content.Intent;

import com.calvetec.fieldnotesv3.db.Entry;

import org.robolectric.Robolectric;

/**
 * Test helper: runs MediaUploader's work for an entry as the platform's job scheduler would.
 */
public final class Uploader {
    private Uploader() {
    }

    public static MediaUploader run(Entry entry, int projectId) {
        MediaUploader uploader = Robolectric.buildService(MediaUploader.class).create().get();
        uploader.onHandleWork(new Intent().putExtra(MediaUploader.EXTRA_ENTRY_UUID, entry.getUuid())
                .putExtra(MediaUploader.EXTRA_PROJECT_ID, projectId));
        return uploader;
    }
}
