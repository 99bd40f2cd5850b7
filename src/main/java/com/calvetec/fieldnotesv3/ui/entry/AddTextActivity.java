/*
 * Entry screen for plain text notes: it sets the title and icon and fills the parent's hooks, so
 * the typed body becomes a TEXT entry with no file or preview path.
 */
package com.calvetec.fieldnotesv3.ui.entry;

import android.os.Bundle;

import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.services.EntryManager;
import com.calvetec.fieldnotesv3.util.TextHelper;

public class AddTextActivity extends AddEntryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(TextHelper.capitalize(getString(R.string.write)));
    }

    @Override
    protected Entry buildEntry(String body) {
        return new Entry(mTaskId, body, mLatitude, mLongitude, null, null, null, Entry.TEXT, 0);
    }

    @Override
    protected void saveEntry(Entry entry) {
        EntryManager entryManager = new EntryManager(this);

        // Passes 0 for the project id, where media entries pass their task's project id.
        entryManager.createAndUploadNewEntry(entry, 0);
    }

    @Override
    protected void setIcon() {
        mIcon.setText(R.string.fa_pencil);
    }
}
