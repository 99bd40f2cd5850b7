package com.calvetec.fieldnotesv3.util;

import android.webkit.MimeTypeMap;

import com.calvetec.fieldnotesv3.db.Entry;

public class MimeTypeHelper {
    /**
     * From the file's extension; when that is unknown, from the entry's type.
     */
    public static String getMimeType(Entry entry) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(entry.getFilePath());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (mimeType != null) {
            return mimeType;
        }
        switch (entry.getMediaType()) {
            case Entry.IMAGE:
                return "image/jpeg";
            case Entry.VIDEO:
                return "video/mp4";
            case Entry.AUDIO:
                return "audio/mp4";
            default:
                return "text/plain";
        }
    }
}
