/*
 * Reopens the recording screen on a saved audio entry. The entry is read using the "id" extra and
 * its file path is handed to the parent, while the bottom buttons and the exit confirmation are
 * turned off.
 */
package com.calvetec.fieldnotesv3.ui.entry;

import android.os.Bundle;

import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.ui.audiorecording.AudioRecordingActivity;

public class ModifyAudioActivity extends AudioRecordingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "id" extra falls back to 0.
        int entryId = getIntent().getIntExtra("id", 0);
        Entry entry = new EntryDbAdapter().fetchById(entryId);
        mFilePath = entry.getFilePath();
        setButtonState(2);
    }

    @Override
    protected boolean showBottomButtons() {
        return false;
    }

    @Override
    protected boolean shouldConfirmOnExit() {
        return false;
    }
}
