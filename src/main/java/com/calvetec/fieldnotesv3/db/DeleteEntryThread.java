/*
 * Sends the server request that deletes one entry, on its own thread. The request carries the
 * entry id, the API key of the user loaded through the adapter's activity, the language code, the
 * app version and device info.
 */
package com.calvetec.fieldnotesv3.db;

import com.calvetec.fieldnotesv3.config.Config;
import com.calvetec.fieldnotesv3.data.DeviceInfo;
import com.calvetec.fieldnotesv3.network.NetworkingModule;

import java.io.IOException;

/**
 * Asks the server to delete an entry.
 */
class DeleteEntryThread extends Thread {

    final AssignedTaskEntryAdapter adapter;
    final Entry entry;

    DeleteEntryThread(AssignedTaskEntryAdapter adapter, Entry entry) {
        this.adapter = adapter;
        this.entry = entry;
    }

    public void run() {

        // Make an HTTP request
        NetworkingModule module = new NetworkingModule();
        User user = User.getInstance(adapter.activity);

        // An IOException is caught and nothing is done with it, so a failed request leaves the
        // local deletion in place.
        try {
            module.entryApi().deleteEntry(
                entry.getEntryId(),
                user.getApiKey(),
                Config.sResourceLangCode,
                Config.sAppVersion,
                new DeviceInfo().getJsonString()
            ).execute();
        } catch (IOException e) {
        }
    }
}
