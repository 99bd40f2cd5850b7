/*
 * Shared intent extra keys, broadcast action names, request codes and numeric limits; the class
 * holds only constant values and no behaviour.
 */
package com.calvetec.fieldnotesv3.util;

public class Constants {
    public final static String DOWNLOADS_PAUSED = "downloadsPaused";

    public final static String EXTRA_ID = "id";
    public final static String EXTRA_URI = "URI";
    public final static String EXTRA_ENTRY_ID = "entryId";
    public final static String EXTRA_TASK_ID = "taskId";
    public final static String EXTRA_IS_READ_ONLY = "isreadonly";
    public final static String EXTRA_FORCE_UPDATE = "forceupdate";

    public final static String EXTRA_ENTRY_STATE = "entryState";
    public static final String EXTRA_PROJECT = "Project";
    public static final String EXTRA_IS_EXISTING_ENTRY = "IsExisting";

    /**
     * 426 is the HTTP status code Upgrade Required.
     */
    public final static int HTTP_STATUS_CODE_UPGRADE_REQUIRED = 426;

    /**
     * Both action strings use the com.calvetec.fieldnotes prefix, without the v3 found in the
     * package name.
     */
    public final static String NEW_UPLOAD = "com.calvetec.fieldnotes.NEW_UPLOAD";
    public static final String UPLOAD_STATE_CHANGED_ACTION =
            "com.calvetec.fieldnotes.UPLOAD_STATE_CHANGED_ACTION";

    public final static String PHOTO_FILE_NAME = "photo.jpg";

    /*	Request codes	*/
    public static final int REQUEST_CODE_CAPTURE_IMAGE = 100;
    /**
     * Image request codes are in the 100s and video codes in the 200s, and all five values differ.
     */
    public static final int REQUEST_CODE_SELECT_PICTURE = 101;

    public static final int REQUEST_CODE_CAPTURE_VIDEO = 200;
    public static final int REQUEST_CODE_SELECT_VIDEO = 201;
    // Capture video in an external app
    public static final int REQUEST_CODE_CAPTURE_VIDEO_EXTERNAL = 202;

    /**
     * A time in milliseconds, so 1000 is one second.
     */
    public static final int MAX_PROGRESS_UPDATE_RATE_MS = 1000;
}
