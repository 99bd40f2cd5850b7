/*
 * Opens an already saved photo entry for viewing and editing, reusing the add-photo screen from
 * its parent class. prepare loads the entry by mId and closes the screen when no row is found.
 * Otherwise it copies the entry's assigned task and its local, preview and remote preview paths
 * into inherited fields. Those fields drive the preview, the share menu and buildEntry, which
 * writes the edited text and location back into the same loaded Entry instead of creating a new
 * one.
 */
package com.calvetec.fieldnotesv3.ui.entry;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.db.AssignedTaskDbAdapter;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;

import java.io.File;

public class ModifyMediaActivity extends AddMediaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the screen switches to existing-item mode once the parent
        // has built it.
        setExistingItemMode();
    }

    @Override
    protected void prepare() {
        mEntry = new EntryDbAdapter().fetchById(mId);
        // With no stored row the activity finishes, and the early return keeps the later lines
        // from dereferencing a null mEntry.
        if (mEntry == null) {
            finish();
            return;
        }
        assignedTask = new AssignedTaskDbAdapter().fetchById(mEntry.getAssignedTaskId());
        setContentFromEntry(mEntry);
    }

    @Override
    protected void setContentFromEntry(Entry entry) {
        super.setContentFromEntry(entry);
        // The parent fills the shared content first. The three paths are then taken from the
        // entry, so the preview, the share menu and buildEntry all see the stored files.
        filePath = entry.getFilePath();
        previewPath = entry.getPreviewFilePath();
        remotePreviewPath = entry.getRemotePreviewPath();
    }

    @Override
    protected Bitmap generateMediaPreview() {
        final ImageView s = (ImageView) findViewById(R.id.activity_add_entry_image_preview);

        // A local preview is decoded directly, and the listener is attached only if decoding gives
        // a bitmap. Without a local preview but with a remote preview path, the listener is still
        // attached and the method returns null.
        if (isLocalFile(previewPath)) {
            Bitmap bitmap = BitmapFactory.decodeFile(previewPath);
            if (bitmap != null) {
                // The listener is attached to a view, so it is posted through runOnUiThread.
                runOnUiThread(() -> {
                    addPreviewListener(s);
                });
            }
            return bitmap;
        } else if (remotePreviewPath != null) {
            runOnUiThread(() -> {
                addPreviewListener(s);
            });
        }

        return null;
    }

    @Override
    protected void handleImageLoadFailure() {
        mMissingImageIcon.setVisibility(View.VISIBLE);
        mMissingImageIcon.setText(R.string.fa_camera);
    }

    @Override
    protected Entry buildEntry(String text) {
        // previewPath and filePath are passed back unchanged, so only the text and coordinates
        // come from the editor.
        mEntry.updateValues(text, mLatitude, mLongitude, previewPath, filePath);
        return mEntry;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_media_share, menu);
        // Share is visible only while filePath is a local file, the same test
        // onOptionsItemSelected repeats.
        menu.findItem(R.id.menu_share).setVisible(isLocalFile(filePath));
        configureSaveButton(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_share) {
            return super.onOptionsItemSelected(item);
        }
        // When filePath is not local the tap is still consumed by returning true, but nothing is
        // shared.
        if (isLocalFile(filePath)) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            addFileStreamToIntent(sendIntent, new File(filePath));
            sendIntent.setType("image/jpeg");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_heading)));
        }
        return true;
    }

    /**
     * Returning false lets the user leave this screen for a stored entry without an exit
     * confirmation.
     */
    @Override
    protected boolean shouldConfirmOnExit() {
        return false;
    }
}
