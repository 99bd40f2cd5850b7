/*
 * Stores an image entry whose two path arguments both point at a generated photo and opens it in
 * ModifyMediaActivity. It then checks two exits. Tapping the preview starts
 * FullsizePreviewActivity with the photo's path, and that screen shows its image. The share menu
 * item starts an intent that wraps a send intent carrying a content URI for the file.
 */
package com.calvetec.fieldnotesv3.ui.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.calvetec.fieldnotesv3.Jobs;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.db.ProjectDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * A photo entry opens full size and is shared through the app's FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewShareTest {
    @Test
    public void opensThePhotoFullSizeAndSharesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Jobs.logIn(app);
        File photo = Jobs.photo(new File(app.getExternalFilesDir(null), "quay.jpg"));
        // Both path arguments get the same file, so whichever path the screen reads, it shows this
        // photo.
        Entry entry = new Entry(11, "Quay", 0, 0, photo.getPath(), photo.getPath(), null, Entry.IMAGE, 0);
        new EntryDbAdapter().createEntry(entry);
        Intent intent = new Intent(app, ModifyMediaActivity.class).putExtra("Project", new ProjectDbAdapter().fetchById(1))
                .putExtra("taskId", 11).putExtra("id", entry.getId());
        ModifyMediaActivity modify = Robolectric.buildActivity(ModifyMediaActivity.class, intent).setup().get();

        View image = modify.findViewById(R.id.activity_add_entry_image_preview);
        // The test clicks only after the preview has a click listener; before that, performClick
        // would start nothing.
        Jobs.waitFor("the preview", image::hasOnClickListeners);
        image.performClick();
        Intent fullSize = shadowOf(modify).getNextStartedActivity();
        assertEquals(photo.getPath(), fullSize.getStringExtra(FullsizePreviewActivity.EXTRA_PATH));
        FullsizePreviewActivity preview = Robolectric.buildActivity(FullsizePreviewActivity.class, fullSize).setup().get();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.image).getVisibility());

        shadowOf(modify).clickMenuItem(R.id.menu_share);
        // The started intent wraps the ACTION_SEND intent under EXTRA_INTENT, as a chooser intent
        // does.
        Intent share = shadowOf(modify).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority must be the app's FileProvider authority. Only the path's last segment,
        // the file name, is checked, because the rest depends on the provider's path mapping.
        assertEquals("com.calvetec.fieldnotesv3.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/" + photo.getName()));
    }
}
