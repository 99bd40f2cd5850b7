package com.calvetec.fieldnotesv3.graphics;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.calvetec.fieldnotesv3.util.Constants;

/**
 * Finds what a camera app saved when it returned no result data.
 */
public class ImageRetriever {
    /**
     * The newest photo for request codes 100 and 101, else the newest video, as a content URI
     * string; null when there is none.
     */
    public String findLastCreatedPhotoOrVideo(Context context, int requestCode) {
        boolean isPhoto = requestCode == Constants.REQUEST_CODE_CAPTURE_IMAGE || requestCode == Constants.REQUEST_CODE_SELECT_PICTURE;
        Uri collection = isPhoto ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = context.getContentResolver().query(collection,
                new String[]{MediaStore.MediaColumns._ID}, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(collection, cursor.getLong(0)).toString();
            }
        }
        return null;
    }
}
