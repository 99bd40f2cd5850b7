/*
 * Reuses the photo import flow for a video. prepare stores the clip at a video-type path but
 * requests a photo-type preview path, since the preview is a still frame. saveMediaFromSelectedUri
 * moves or copies the clip, extractPreview pulls a frame from the content URI or the saved file,
 * and buildEntry measures the clip's length in seconds. It also forces the soft keyboard open on
 * resume, closes it on pause, and shows the play button over the preview.
 */
package com.calvetec.fieldnotesv3.ui.entry;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.db.AssignedTask;
import com.calvetec.fieldnotesv3.db.AssignedTaskDbAdapter;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.util.TextHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AddVideoActivity extends AddMediaActivity {
    private static final String TAG = "AddMediaActivity";
    /**
     * Side length in pixels of the square thumbnail made for MICRO_KIND.
     */
    private static final int TARGET_SIZE_MICRO_THUMBNAIL = 96;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(TextHelper.capitalize(getString(R.string.video)));
        mPlayButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus goes to the text field first so the forced keyboard types into it.
        mTextEntry.requestFocus();

        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the text field's window token to close the keyboard opened in onResume.
        imm.hideSoftInputFromWindow(mTextEntry.getWindowToken(), 0);
    }

    @Override
    protected void setIcon() {
        mIcon.setText(R.string.fa_video_camera);
    }

    @Override
    protected void prepare() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        String mediaUriString = extras.getString("URI");
        mediaUri = Uri.parse(mediaUriString);

        int assignedTaskId = extras.getInt("taskId");
        AssignedTaskDbAdapter assignedTaskDataSource = new AssignedTaskDbAdapter();
        assignedTask = assignedTaskDataSource.fetchById(assignedTaskId);
        if (assignedTask == null) {
            Toast.makeText(this, getString(R.string.task_not_available), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        File directory = this.getExternalFilesDir(null);
        filePath = assignedTask.getMediaStorageFile(directory, AssignedTask.MEDIA_TYPE_VIDEO, false);
        // The preview is a still image, so its path is requested with the photo media type.
        previewPath = assignedTask.getMediaStorageFile(directory, AssignedTask.MEDIA_TYPE_PHOTO, true);
    }

    @Override
    protected void addPreviewListener(View viewToClick) {
        viewToClick.setOnClickListener(view -> {
                Intent intent = new Intent(this, FullsizePreviewActivity.class);
                intent.putExtra(FullsizePreviewActivity.EXTRA_PATH, filePath);
                // The full-size screen plays filePath as a video.
                intent.putExtra(FullsizePreviewActivity.EXTRA_IS_VIDEO, true);
                startActivity(intent);
        });
    }

    @Override
    protected Bitmap extractPreview() {
        // Content URIs go through MediaMetadataRetriever, which reads them via the resolver. Other
        // schemes use the copy already written to filePath, because doInBackground saves the file
        // before it builds the preview.
        if (mediaUri.getScheme().equals("content")) {
            return createVideoThumbnail(mediaUri, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        return ThumbnailUtils.createVideoThumbnail(filePath,
                MediaStore.Images.Thumbnails.MINI_KIND); //MINI Gives Better quality than MICRO
    }

    /**
     * Create a video thumbnail for a video. May return null if the video is corrupt
     * or the format is not supported.
     *
     * @param origUri   Video Uri
     * @param kind      The kind of thumbnail to create. Either {@link MediaStore.Images.Thumbnails#MINI_KIND}
     * or {@link MediaStore.Images.Thumbnails#MICRO_KIND}.
     */
    private Bitmap createVideoThumbnail(Uri origUri, int kind) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, origUri);
            // A negative time lets the retriever return any frame it considers representative.
            bitmap = retriever.getFrameAtTime(-1);
        } catch (RuntimeException ex) {
            // Assume this is a corrupt video file or a video file that the MediaMetadataRetriever
            // can't handle.
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | IOException ex) {
                // Ignore failures while cleaning up.
            }
        }

        if (bitmap == null) return null;

        // MINI_KIND caps the longer side at 512 pixels and keeps the aspect ratio: a 1920x1080
        // frame gets scale 512/1920 ≈ 0.267 and becomes 512x288. Frames whose longer side is 512
        // or less stay as they are.
        if (kind == MediaStore.Images.Thumbnails.MINI_KIND) {
            // Scale down the bitmap if it's too large.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int max = Math.max(width, height);
            if (max > 512) {
                float scale = 512f / max;
                int w = Math.round(scale * width);
                int h = Math.round(scale * height);
                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
            }
        } else if (kind == MediaStore.Images.Thumbnails.MICRO_KIND) {
            // MICRO_KIND crops and scales to a 96x96 square and lets the source bitmap be
            // recycled.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap,
                    TARGET_SIZE_MICRO_THUMBNAIL,
                    TARGET_SIZE_MICRO_THUMBNAIL,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }

        return bitmap;
    }

    @Override
    protected boolean saveMediaFromSelectedUri() {
        InputStream in=null;
        OutputStream out=null;

        try
        {
            File readFile = new File(filePath);
            // A file URI in the same directory as the target is moved by renaming instead of being
            // copied, and success is reported straight away.
            if(mediaUri.getScheme().equals("file")) {
                File file = new File(mediaUri.getPath());
                if(readFile.getParent().equals(file.getParent())) {
                    file.renameTo(readFile);
                    return true;
                } else {
                    in = new FileInputStream(file);
                }

            } else {
                in = getContentResolver().openInputStream(mediaUri);
            }
            // Copies in 100,000-byte chunks until the end of the stream; a null stream from the
            // resolver yields false.
            if (in != null) {
                out = new FileOutputStream(readFile);

                byte[] buffer = new byte[100000];
                int size;
                while ((size = in.read(buffer)) != -1) {
                    out.write(buffer, 0, size);
                }

                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            // Any failure while opening or copying is logged, and the method ends with false.
            Log.e(TAG, "saveMediaFromSelectedUri failed: " + e);
        }
        finally
        {
            // Each stream is closed in its own try, so a failure closing one, including a stream
            // that was never opened, does not stop the other from closing.
            try
            {
                in.close();
            }
            catch (Throwable ignore) {}

            try
            {
                out.close();
            }
            catch (Throwable ignore) {}
        }
        return false;
    }

    @Override
    protected Entry buildEntry(String body) {
        // Get clip length.
        MediaPlayer mediaPlayer = MediaPlayer.create(this, Uri.fromFile(new File(filePath)));
        int duration = 0;
        if (mediaPlayer != null) {
            // getDuration is in milliseconds and is truncated to whole seconds, so 65,400 ms
            // becomes 65. If the player can't be created, the duration stays 0.
            duration = (int)(mediaPlayer.getDuration() / 1000L);
            mediaPlayer.release();
        }

        return new Entry(mTaskId, body, mLatitude, mLongitude, previewPath, filePath, null, Entry.VIDEO, duration);
    }
}
