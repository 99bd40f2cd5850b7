/*
 * Checks that Config reads the default and named server sets from the app's assets and switches
 * between them. It compares Config's values against ServerConfiguration.getConfigurations. The
 * default set reports an empty config name, and a named set reports its name until
 * setDefaultServers restores the default.
 */
package com.calvetec.fieldnotesv3.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class ConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsDefaultAndNamedServersFromAssets() {
        // The expected addresses come from the same asset map that Config reads, so the test names
        // no URLs of its own.
        Map<String, ServerConfiguration> configurations = ServerConfiguration.getConfigurations(context);
        Config.init(context);
        assertEquals(configurations.get("default").webapp, Config.getWebAppServer());
        assertEquals(configurations.get("default").discovery, Config.getDiscoveryServer());
        assertTrue(Config.isDefaultServer(context));
        assertEquals("", Config.getConfigName(context));

        Config.setServers(context, "staging", configurations.get("staging"));
        assertFalse(Config.isDefaultServer(context));
        assertEquals("staging", Config.getConfigName(context));
        // init runs again so that getWebAppServer reflects the stored choice of "staging".
        Config.init(context);
        assertEquals(configurations.get("staging").webapp, Config.getWebAppServer());

        Config.setDefaultServers(context);
        assertTrue(Config.isDefaultServer(context));
        assertEquals("", Config.getConfigName(context));
    }
}
