/*
 * Reads the bundled configurations.json asset, a JSON object keyed by configuration name, into a
 * map of ServerConfiguration entries.
 */
package com.calvetec.fieldnotesv3.config;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ServerConfiguration {
    public String discovery;
    public String webapp;
    public String network;

    public static Map<String, ServerConfiguration> getConfigurations(Context context){
        final String jsonString;
        try {
            final InputStream is = context.getAssets().open("configurations.json");
            final int size = is.available();
            final byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            jsonString = new String(buffer, "UTF-8");
        } catch (IOException ioe) {
            // An unreadable asset gives an empty map, so callers looking up "default" get null.
            return new HashMap<>();
        }
        final Gson gson = new Gson();
        // Gson fills discovery, webapp and network in each entry by matching field names.
        return gson.fromJson(jsonString, new TypeToken<Map<String, ServerConfiguration>>(){}.getType());
    }


}
