/*
 * Stores two boolean flags, whether uploads are paused and whether the location info dialog has
 * been shown, in a private preferences file. Both read as false until first set.
 */
package com.calvetec.fieldnotesv3.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's app settings, kept in preferences.
 */
public class Settings {
    /**
     * A file of its own, so these keys cannot clash with keys in the app's other preferences
     * files.
     */
    private static final String PREFERENCES = "SettingsPreferences";
    private static final String KEY_PAUSED_UPLOADS = "PausedUploads";
    private static final String KEY_SHOWN_LOCATION_INFO_DIALOG = "ShownLocationInfoDialog";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * False until set, so uploads run on a fresh install.
     */
    public static boolean getPausedUploadState(Context context) {
        return getPreferences(context).getBoolean(KEY_PAUSED_UPLOADS, false);
    }

    public static void setPausedUploadState(Context context, boolean paused) {
        // apply writes to disk in the background, but the getters see the new value at once.
        getPreferences(context).edit().putBoolean(KEY_PAUSED_UPLOADS, paused).apply();
    }

    public static boolean hasShownLocationInfoDialog(Context context) {
        return getPreferences(context).getBoolean(KEY_SHOWN_LOCATION_INFO_DIALOG, false);
    }

    public static void setShownLocationInfoDialog(Context context, boolean shown) {
        getPreferences(context).edit().putBoolean(KEY_SHOWN_LOCATION_INFO_DIALOG, shown).apply();
    }
}
