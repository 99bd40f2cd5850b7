/*
 * Keeps the active server addresses and the version strings in static fields shared by the whole
 * process. init fills them at startup from saved preferences, falling back to the "default" entry
 * of the bundled configurations. setServers changes the fields and saves them, and getConfigName
 * and isDefaultServer report which choice is active. The getters return null until init has run.
 */
package com.calvetec.fieldnotesv3.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.calvetec.fieldnotesv3.R;

public class Config {
    private static final String TAG = "Config";

    /**
     * Preference keys; KEY_DEFAULT_CONFIG is also the name of the default entry in the
     * configurations map.
     */
    private static final String KEY_DISCOVER_SERVER_ADDRESS = "discovery_server";
    private static final String KEY_WEBAPP_SERVER_ADDRESS = "webapp_server";
    private static final String KEY_NETWORK = "network";
    private static final String KEY_DEFAULT_CONFIG = "default";
    private static final String KEY_SERVER_CONFIG_OPTION = "server_config_option";

    /**
     * App version name, or "?" when the app's own package cannot be looked up.
     */
    public static String sAppVersion;
    /**
     * Set to "0" on any failure, including a device without Play services.
     */
    public static String sPlayServicesVersion;
    public static String sResourceLangCode;
    public static String sDiscoverServer;
    public static String sNetwork;
    public static String getWebAppServer() {
        return sWebappServer;
    }

    public static String sWebappServer;

    public static String getDiscoveryServer(){
        return sDiscoverServer;
    }
    public static String getNetwork(){
        return sNetwork;
    }

    public static void init(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sAppVersion = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            sAppVersion = "?";

            Bugsnag.notify(e);
        }

        try {
            String playServicesPackage = "com.google.android.gms";
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(playServicesPackage, 0);
            sPlayServicesVersion = pInfo.versionName;

        } catch (Exception e) {
            sPlayServicesVersion = "0";
        }

        sResourceLangCode = context.getString(R.string.mobile_app_lang);
        // Every call re-reads and re-parses the asset file; a missing or unreadable file yields an
        // empty map and so a null here.
        final ServerConfiguration defaultConfiguration = ServerConfiguration.getConfigurations(context).get(KEY_DEFAULT_CONFIG);
        if(defaultConfiguration == null){
            Log.e(TAG, "Default server configuration could not be found!");
        }
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Saved preferences win; each key that was never saved falls back to the default entry, or
        // to an empty string when the default entry is missing.
        sWebappServer = pref.getString(KEY_WEBAPP_SERVER_ADDRESS, defaultConfiguration != null ? defaultConfiguration.webapp : "");
        sDiscoverServer = pref.getString(KEY_DISCOVER_SERVER_ADDRESS, defaultConfiguration != null ? defaultConfiguration.discovery : "");
        sNetwork = pref.getString(KEY_NETWORK, defaultConfiguration != null ? defaultConfiguration.network : "");
    }

    /**
     * The static fields change at once, while apply writes the preferences in the background. The
     * configuration name is saved separately so that getConfigName can report it. configuration
     * must not be null.
     */
    public static void setServers(Context context, String configName, ServerConfiguration configuration) {
        sWebappServer = configuration.webapp;
        sDiscoverServer = configuration.discovery;
        sNetwork = configuration.network;
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_DISCOVER_SERVER_ADDRESS, configuration.discovery);
        editor.putString(KEY_WEBAPP_SERVER_ADDRESS, configuration.webapp);
        editor.putString(KEY_NETWORK, configuration.network);
        editor.putString(KEY_SERVER_CONFIG_OPTION, configName);
        editor.apply();
    }

    public static String getConfigName(Context context){
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final String configName = pref.getString(KEY_SERVER_CONFIG_OPTION, "");
        // A saved "default" is reported as an empty string, and nothing saved also gives an empty
        // string; any other name is returned unchanged.
        return configName.equals(KEY_DEFAULT_CONFIG) ? "" : configName;
    }

    public static boolean isDefaultServer(Context context){
        final ServerConfiguration defaultConfiguration = ServerConfiguration.getConfigurations(context).get(KEY_DEFAULT_CONFIG);
        if(defaultConfiguration == null){
            Log.e(TAG, "Default server configuration could not be found!");
            return false;
        }else{
            // Compares only the web app and discovery addresses; the network value does not affect
            // the result.
            return sWebappServer.equals(defaultConfiguration.webapp) && sDiscoverServer.equals(defaultConfiguration.discovery);
        }
    }

    public static void setDefaultServers(Context context){
        final ServerConfiguration defaultConfiguration = ServerConfiguration.getConfigurations(context).get(KEY_DEFAULT_CONFIG);
        if(defaultConfiguration == null){
            Log.e(TAG, "Default server configuration could not be found!");
        }else {
            // Saves the name "default", so getConfigName then returns an empty string.
            setServers(context, KEY_DEFAULT_CONFIG, defaultConfiguration);
        }
    }
}
