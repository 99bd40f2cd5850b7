package com.calvetec.fieldnotesv3.util;

import android.webkit.MimeTypeMap;

import com.calvetec.fieldnotesv3.db.Entry;

public class MimeTypeHelper {
    /**
     * Audio is recorded as AAC in an .mp4 file, so an audio entry is always audio/mp4. Others from
     * the file's extension; when that is unknown, from the entry's type.
     */
    public static String getMimeType(Entry entry) {
        if (entry.getMediaType() == Entry.AUDIO) {
            return "audio/mp4";
        }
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
            default:
                return "text/plain";
        }
    }
}
