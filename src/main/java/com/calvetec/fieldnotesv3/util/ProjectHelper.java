package com.calvetec.fieldnotesv3.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The project the user is looking at and when its tasks were last refreshed, kept in preferences.
 */
public class ProjectHelper {
    private static final String PREFERENCES = "ProjectPreferences";
    private static final String KEY_CURRENT_PROJECT_ID = "CurrentProjectId";
    private static final String KEY_LAST_REFRESH_TIME = "LastRefreshTime";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns -1 when no project has been chosen.
     */
    public static int getCurrentProjectId(Context context) {
        return getPreferences(context).getInt(KEY_CURRENT_PROJECT_ID, -1);
    }

    public static void setCurrentProjectId(Context context, int projectId) {
        getPreferences(context).edit().putInt(KEY_CURRENT_PROJECT_ID, projectId).apply();
    }

    /**
     * Returns 0 when the tasks have never been refreshed.
     */
    public static long getLastRefreshTime(Context context) {
        return getPreferences(context).getLong(KEY_LAST_REFRESH_TIME, 0L);
    }

    public static void setLastRefreshTime(Context context, long time) {
        getPreferences(context).edit().putLong(KEY_LAST_REFRESH_TIME, time).apply();
    }
}
