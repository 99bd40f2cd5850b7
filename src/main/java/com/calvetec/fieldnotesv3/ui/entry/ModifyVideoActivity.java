/*
 * Opens a saved video entry on the add-video screen for viewing and editing. prepare loads the
 * entry by mId, finishes when none is found, and copies its assigned task and its local, preview
 * and remote preview paths into inherited fields. generateMediaPreview decodes a preview image and
 * scales it to the display width and the preview height. The share menu sends the local video as
 * video/mp4, and buildEntry writes the edited text and location back into the same Entry.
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
import com.calvetec.fieldnotesv3.graphics.ImageResizer;

import java.io.File;

public class ModifyVideoActivity extends AddVideoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setExistingItemMode();
    }

    @Override
    protected void prepare() {
        mEntry = new EntryDbAdapter().fetchById(mId);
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
        previewPath = entry.getPreviewFilePath();
        filePath = entry.getFilePath();
        remotePreviewPath = entry.getRemotePreviewPath();
    }

    @Override
    protected Bitmap generateMediaPreview() {
        ImageView s = (ImageView) findViewById(R.id.activity_add_entry_image_preview);

        // The local preview path wins. The remote preview path is used only when previewPath is
        // null, not when previewPath names a file that cannot be read.
        String pathToUse = (previewPath != null) ? previewPath : remotePreviewPath;

        if (pathToUse != null) {
            // For an http path, decodeFile cannot read a URL and gives null, so no bitmap is
            // returned for remote previews.
            Bitmap bitmap = BitmapFactory.decodeFile(pathToUse);

            // The listener is attached when a bitmap was decoded or the path starts with http; a
            // local path that fails to decode gets neither.
            if (bitmap != null || pathToUse.startsWith("http")) {
                runOnUiThread(() -> {
                    addPreviewListener(s);
                });
            }
            if (bitmap != null) {
                // The target box is the full display width by the image_preview_height dimension
                // in pixels, and the decoded bitmap is scaled into it.
                int width = getWindowManager().getDefaultDisplay().getWidth();
                int height = getResources().getDimensionPixelSize(R.dimen.image_preview_height);
                ImageResizer imageResizer = new ImageResizer(width, height);
                return imageResizer.resizeBitmap(bitmap, true);
            }
        }
        return null;
    }

    @Override
    protected void handleImageLoadFailure() {
        mMissingImageIcon.setVisibility(View.VISIBLE);
        // Same handling as the photo screen, but with the video-camera glyph.
        mMissingImageIcon.setText(R.string.fa_video_camera);
    }

    @Override
    protected Entry buildEntry(String text) {
        // The stored preview and video paths are passed back unchanged, so only the text and
        // coordinates are edited.
        mEntry.updateValues(text, mLatitude, mLongitude, previewPath, filePath);
        return mEntry;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_media_share, menu);
        // Share is offered only while filePath is a local file; the click handler checks again
        // before building the intent.
        menu.findItem(R.id.menu_share).setVisible(isLocalFile(filePath));
        configureSaveButton(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_share) {
            return super.onOptionsItemSelected(item);
        }

        if (isLocalFile(filePath)) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            addFileStreamToIntent(sendIntent, new File(filePath));
            // Declared as MP4 video so the chooser lists apps that accept that type.
            sendIntent.setType("video/mp4");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_heading)));
        }
        return true;
    }

    @Override
    protected boolean shouldConfirmOnExit() {
        return false;
    }
}
