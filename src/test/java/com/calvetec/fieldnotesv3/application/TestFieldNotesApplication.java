package com.calvetec.fieldnotesv3.application;

import android.preference.PreferenceManager;

import com.calvetec.fieldnotesv3.config.Config;
import com.calvetec.fieldnotesv3.config.ServerConfiguration;
import com.calvetec.fieldnotesv3.messaging.BoxCarHelper;

import stubs.StubServers;

/**
 * Robolectric uses this in place of FieldNotesApplication (by its name): it starts the stand-in
 * servers on free ports and points the app's own settings at them, then starts the app as usual.
 */
public class TestFieldNotesApplication extends FieldNotesApplication {
    public static StubServers servers;

    @Override
    public void onCreate() {
        try {
            servers = new StubServers(0, 0, 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ServerConfiguration configuration = new ServerConfiguration();
        configuration.webapp = servers.webApp.url();
        configuration.discovery = servers.webApp.url() + "discovery.json";
        configuration.network = "local";
        Config.setServers(this, "test", configuration);
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(BoxCarHelper.KEY_PUSH_SERVER, servers.push.url()).commit();
        super.onCreate();
    }
}
