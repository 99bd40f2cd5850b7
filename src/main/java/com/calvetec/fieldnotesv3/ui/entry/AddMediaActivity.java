/*
 * Imports a picked photo for an assigned task and shows it in the entry screen before the entry is
 * saved. onCreate calls prepare, which reads the "URI" and "taskId" extras, loads the task and
 * derives the file and preview paths. SaveMediaTask then copies the media to filePath on a worker
 * thread, builds a scaled preview saved at previewPath, and shows it with the file size on the UI
 * thread. buildEntry and saveEntry fill in the parent's hooks with the two paths and the task's
 * project id. Subclasses override prepare, extractPreview, saveMediaFromSelectedUri and
 * addPreviewListener to reuse the same flow for video.
 */
package com.calvetec.fieldnotesv3.ui.entry;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.db.AssignedTask;
import com.calvetec.fieldnotesv3.db.AssignedTaskDbAdapter;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.graphics.ImageResizer;
import com.calvetec.fieldnotesv3.services.EntryManager;
import com.calvetec.fieldnotesv3.util.TextHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AddMediaActivity extends AddEntryActivity {
    private static final String TAG = "AddMediaActivity";
    /**
     * Path where the scaled preview bitmap is written; set by prepare and stored on the entry.
     */
    protected String previewPath;
    /**
     * Path the imported media is copied to; it is also read for the size label and the full-size
     * preview.
     */
    protected String filePath;
    protected String remotePreviewPath;
    protected Uri mediaUri;
    /**
     * Task the media is attached to; null means prepare has already finished the activity.
     */
    protected AssignedTask assignedTask;
    private TextView fileSize;
    private AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(TextHelper.capitalize(getString(R.string.photo)));
        ((ViewGroup) findViewById(R.id.activity_add_entry_info_container)).setVisibility(View.VISIBLE);
        fileSize = (TextView) findViewById(R.id.activity_add_entry_file_size);
        prepare();
        // prepare() has already finished the activity when the task is missing
        if (assignedTask == null) {
            return;
        }

        mediaContainerView.setVisibility(View.VISIBLE);

        // The copy and the preview run off the UI thread because both read and write whole files;
        // the task's onPreExecute shows the blocking dialog first.
        new SaveMediaTask().execute();
    }

    @Override
    protected void setIcon() {
        mIcon.setText(R.string.fa_camera);
    }

    /**
     * Reads the launching intent and sets mediaUri, assignedTask, filePath and previewPath. If the
     * task id matches no stored task, it shows a toast, finishes and leaves the paths null, so
     * callers must check assignedTask.
     */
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
        filePath = assignedTask.getMediaStorageFile(directory, AssignedTask.MEDIA_TYPE_PHOTO, false);
        previewPath = assignedTask.getMediaStorageFile(directory, AssignedTask.MEDIA_TYPE_PHOTO, true);
    }

    private void showProgressDialog() {
        // The dialog is indeterminate and cancelable: cancelling it with back finishes the
        // activity, while touches outside are ignored.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true, true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }

    private void hideProgressDialog() {
        // Dismissing a dialog whose window has already gone throws IllegalArgumentException, so
        // that case is logged and ignored.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch(IllegalArgumentException ignored) {
            Log.e("", "ERROR loading dialog doesn't exist!");
        }
    }

    /**
     * Copies the stream to output in 1 KB chunks; it returns false on any open or I/O failure and
     * true otherwise.
     */
    private boolean copyInStreamToFile(InputStream inputStream, String output) {
        byte[] buffer = new byte[1024];
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(output);
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "copyInStreamToFile: " + e);
            return false;
        } catch (IOException e) {
            Log.e(TAG, "copyInStreamToFile: " + e);
            return false;
        }

        return true;
    }

    /**
     * Opens mediaUri through the content resolver and copies it to filePath; success needs both a
     * non-null stream and a successful copy.
     */
    protected boolean saveMediaFromSelectedUri() {
        boolean isSuccessful = false;
        InputStream inputStream;
        try {
            inputStream = getContentResolver().openInputStream(mediaUri);
            if (inputStream != null) {
                if (copyInStreamToFile(inputStream, filePath)) {
                    isSuccessful = true;
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "saveMediaFromSelectedUri failed: " + e);
            return false;
        }

        return isSuccessful;
    }

    /**
     * Decodes the media at a sample size fitted to the screen width and the preview height
     * resource, returning null when the decode throws.
     */
    protected Bitmap extractPreview() {
        Display display = getWindowManager().getDefaultDisplay();
        int reqWidth = display.getWidth(); // Screen width
        int reqHeight = getResources().getDimensionPixelSize(R.dimen.image_preview_height);

        Bitmap sampledBitmap;
        try {
            sampledBitmap = ImageResizer.decodeSampledBitmapFromResource(this, mediaUri, filePath, reqWidth, reqHeight);
        } catch (IOException e) {
            Log.e("FieldNotes", "Unable to open bitmap", e);
            return null;
        }

        return sampledBitmap;
    }

    protected Bitmap generateMediaPreview() {
        Bitmap bitmap = generateMediaPreviewFromSelectedUri();
        // This method runs inside doInBackground, so the click listener is posted to the UI
        // thread.
        runOnUiThread(() -> {
            addPreviewListener(mediaContainerView);
        });

        return bitmap;
    }

    private Bitmap generateMediaPreviewFromSelectedUri() {
        Display display = getWindowManager().getDefaultDisplay();
        int reqWidth = display.getWidth(); // Screen width
        int reqHeight = getResources().getDimensionPixelSize(R.dimen.image_preview_height);

        // Works in two steps: extractPreview decodes a reduced bitmap, then the resizer scales it
        // to the same width and height bounds and writes it to previewPath. A null decode skips
        // the save and yields null.
        ImageResizer resizer = new ImageResizer(reqWidth, reqHeight);
        Bitmap mediaPreview = extractPreview();
        if (mediaPreview != null) {
            Bitmap resized = resizer.resizeBitmapAndSaveToFile(mediaPreview, previewPath);
            return resized;
        }

        return null;
    }

    /**
     * Tapping the media area opens FullsizePreviewActivity on the stored file as an image.
     */
    protected void addPreviewListener(View viewToClick) {
        viewToClick.setOnClickListener(view -> {
                Intent intent = new Intent(this, FullsizePreviewActivity.class);
                intent.putExtra(FullsizePreviewActivity.EXTRA_PATH, filePath);
                intent.putExtra(FullsizePreviewActivity.EXTRA_IS_VIDEO, false);
                startActivity(intent);
        });
    }

    @Override
    protected Entry buildEntry(String body) {
        // Image entries carry both paths and a duration of 0.
        return new Entry(mTaskId, body, mLatitude, mLongitude, previewPath, filePath, null, Entry.IMAGE, 0);
    }

    @Override
    protected void saveEntry(Entry entry) {
        EntryManager entryManager = new EntryManager(this);

        // Media entries are uploaded under the assigned task's project.
        entryManager.createAndUploadNewEntry(entry, assignedTask.getProjectId());
    }

    /**
     * Shown when no preview can be displayed; OK dismisses the dialog and finishes the activity.
     * Any exception while showing the dialog is swallowed.
     */
    protected void handleImageLoadFailure() {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.import_failed_title)
                    .setMessage(R.string.import_failed_free_space_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).create();
            alertDialog.show();
        } catch (Exception e) {
            // the dialog could not be shown
        }
    }

    /**
     * Runs the import: onPreExecute and onPostExecute run on the UI thread, doInBackground on a
     * worker thread.
     */
    private class SaveMediaTask extends AsyncTask<Void, Integer, Bitmap> {

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                showProgressDialog();
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap resized;
            // With a null URI the copy is skipped and the preview step runs directly.
            if (mediaUri != null) {
                // A failed copy returns null, which onPostExecute treats as a load failure unless
                // a remote preview can be shown.
                if (!saveMediaFromSelectedUri()) {
                    return null;
                }
            }

            resized = generateMediaPreview();

            return resized;
        }

        @Override
        protected void onPostExecute(Bitmap output) {
            // Stops here when isDestroyedOrFinishing reports true; cancelling the progress dialog
            // calls finish while the task may still be running.
            if (isDestroyedOrFinishing()) return;

            ImageView preview = (ImageView) findViewById(R.id.activity_add_entry_image_preview);
            // With no bitmap, Glide loads previewPath if it is a URL, or else remotePreviewPath;
            // with neither available, the failure dialog appears.
            if (output == null) {
                if (previewPath != null && previewPath.startsWith("http")) {
                    Glide.with(AddMediaActivity.this)
                            .load(previewPath)
                            .fitCenter()
                            .into(preview);
                } else if (remotePreviewPath != null) {
                    Glide.with(AddMediaActivity.this)
                            .load(remotePreviewPath)
                            .fitCenter()
                            .into(preview);
                } else {
                    handleImageLoadFailure();
                }
            } else {
                // A non-null remotePreviewPath wins even over a freshly decoded bitmap.
                if (remotePreviewPath != null) {
                    Glide.with(AddMediaActivity.this)
                            .load(remotePreviewPath)
                            .fitCenter()
                            .into(preview);
                } else {
                    preview.setImageBitmap(output);
                    // Converts bytes to megabytes: 2,621,440 bytes gives 2.5 and shows "2.50MB". A
                    // missing or empty file has length 0 and hides the label.
                    double fileSizeMB = new File(filePath).length() / 1024.0 / 1024.0;
                    if (fileSizeMB > 0) {
                        fileSize.setText(String.format("%.2f", fileSizeMB) + "MB");
                        fileSize.setVisibility(View.VISIBLE);
                    } else {
                        fileSize.setVisibility(View.INVISIBLE);
                    }
                }
            }

            // Runs on every path past the early return, so the dialog closes whether or not a
            // preview was shown.
            hideProgressDialog();
        }
    }
}
