/*
 * Reuses the add-text screen to edit a stored text entry. onCreate loads it by mId, fills the form
 * and switches to existing-item mode, or finishes when no row matches.
 */
package com.calvetec.fieldnotesv3.ui.entry;

import android.os.Bundle;
import android.view.WindowManager;

import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;

public class ModifyTextActivity extends AddTextActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mEntry = new EntryDbAdapter().fetchById(mId);
        if (mEntry != null) {
            setContentFromEntry(mEntry);
            setExistingItemMode();
        } else {
            finish();
        }
    }

    @Override
    protected Entry buildEntry(String text) {
        // Both media paths are written as null; only the text and coordinates change on the loaded
        // entry.
        mEntry.updateValues(text, mLatitude, mLongitude, null, null);
        return mEntry;
    }

    @Override
    protected boolean shouldConfirmOnExit() {
        return false;
    }
}
