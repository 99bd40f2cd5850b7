/*
 * Fills the image and upload-status views of a list row from an Entry. ViewHolder holds the row's
 * views, and loadImageInBg and updateProgressUI each write into a holder passed in by the caller.
 * The first chooses between a media-type icon and a preview image loaded with Glide. The second
 * turns the entry's byte counts and state into size text, a tinted progress bar and a status
 * label.
 */
package com.calvetec.fieldnotesv3.uploads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.db.EntryDbAdapter;
import com.calvetec.fieldnotesv3.util.Settings;
import com.calvetec.fieldnotesv3.widgets.IconTextView;

import java.io.File;

public class UploadsHelper {

    private EntryDbAdapter entryDbAdapter = new EntryDbAdapter();


    /**
     * Shows either an icon for the entry's media type or its preview image.
     */
    public void loadImageInBg(Context context, int position, Entry entry, ViewHolder holder) {
        // media types 1 and 4 have no preview image, so show an icon instead
        if (entry.getMediaType() == Entry.TEXT ||
                entry.getMediaType() == Entry.AUDIO) {
            // Text and audio entries show the icon view on a white background instead of a preview
            // image.
            holder.imageIcon.setVisibility(View.VISIBLE);
            holder.imageIcon.setBackgroundColor(Color.WHITE);

            switch (entry.getMediaType()) {
                case Entry.TEXT:
                    holder.imageIcon.setText(R.string.fa_pencil);
                    break;
                case Entry.IMAGE:
                    holder.imageIcon.setText(R.string.fa_camera);
                    break;
                case Entry.VIDEO:
                    holder.imageIcon.setText(R.string.fa_video_camera);
                    break;
                case Entry.AUDIO:
                    holder.imageIcon.setText(R.string.fa_microphone);
                    break;
            }
        } else {
            // Preview sources are tried in order: a path starting with "http", which also matches
            // "https", is loaded as a URL, then a local file that exists, and otherwise the
            // entry's remote preview path.
            if (entry.getPreviewFilePath() != null && entry.getPreviewFilePath().startsWith("http")) {
                // the preview path is remote, so load it from the server
                Glide.with(context).load(entry.getPreviewFilePath()).centerCrop().into(holder.image);
            } else if (entry.getPreviewFilePath() != null
                    && new File(entry.getPreviewFilePath()).exists()) {
                Glide.with(context).load(new File(entry.getPreviewFilePath())).centerCrop().into(holder.image);
            } else {
                // no usable preview path, fall back to the remote preview
                Glide.with(context)
                        .load(entry.getRemotePreviewPath())
                        .centerCrop()
                        .into(holder.image);
            }

            // Glide fills the image view when its load finishes; the view is made visible right
            // after the request is started.
            holder.image.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws the upload status of one row, with color tinting the status icon, the progress icon
     * and the progress bar. Uploaded entries get a check or clock icon and a size label, and all
     * others get a progress bar, a byte count and a label chosen by state.
     */
    public void updateProgressUI(Context context, ViewHolder holder, int position,
                                 Entry entry, int color) {
        holder.statusIcon.setTextColor(color);

        // draw the upload status
        holder.progressText.setVisibility(View.VISIBLE);
        holder.statusText.setVisibility(View.VISIBLE);

        // set the size text
        double totalSizeMB = ((double) entry.getFileSizeInBytes()) / 1024.0 / 1024.0;
        // Sizes are shown in binary megabytes with two decimals, so 3,145,728 bytes gives 3.00MB.
        holder.progressText.setText(String.format("%.2f", totalSizeMB) + "MB");
        double bytesUploadedMB = ((double) entry.getBytesUploaded()) / 1024.0 / 1024.0;
        // Percent uploaded, truncated toward zero: 524,288 of 2,097,152 bytes is 0.5 / 2.0 MB, so
        // progress is 25. With a file size of 0 and nothing uploaded, 0.0 / 0.0 is NaN and the int
        // cast gives 0.
        int progress = (int) ((bytesUploadedMB / totalSizeMB) * 100.0);

        // tint the progress bar
        holder.progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        // Both drawables are tinted because the bar may be switched between determinate and
        // indeterminate mode below.
        holder.progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        if (entry.isUploaded()) {
            // An uploaded entry that is still waiting for confirmation shows a clock, and any
            // other uploaded state shows a check.
            holder.statusIcon.setText(entry.getState() == Entry.STATE_WAITING_FOR_CONFIRMATION
                    ? R.string.fa_clock_o : R.string.fa_check);
            holder.progressContainer.setVisibility(View.GONE);

            // Text entries and zero-byte files hide the size label; all others keep it with the
            // size set above.
            if (entry.isText() || entry.getFileSizeInBytes() == 0) {
                holder.progressText.setVisibility(View.GONE);
            } else {
                holder.progressText.setVisibility(View.VISIBLE);
            }

            holder.statusText.setVisibility(View.GONE);

            holder.bottomPad.setVisibility(View.VISIBLE);

        } else {
            holder.bottomPad.setVisibility(View.GONE);

            // While not uploaded, the status icon is blanked and the progress icon shows the state
            // instead.
            holder.statusIcon.setText("");
            holder.progressIcon.setTextColor(color);
            holder.progressContainer.setVisibility(View.VISIBLE);
            holder.progressIcon.setText(R.string.fa_cloud_upload);
            // Replaces the plain size text with uploaded over total, for example 0.50MB / 2.00MB.
            holder.progressText.setText(
                    String.format("%.2f", bytesUploadedMB)
                            + "MB / " + String.format("%.2f", totalSizeMB) + "MB");

            holder.progressContainer.setVisibility(View.VISIBLE);
            // Paused entries show their real percentage, uploading entries do too once
            // bytesUploaded is above 0 and stay indeterminate before that, and every other state
            // gets an empty determinate bar.
            if (entry.getState() == Entry.STATE_PAUSED) {
                holder.progressBar.setProgress(progress);
                holder.progressBar.setIndeterminate(false);
            } else if (entry.getState() == Entry.STATE_UPLOADING) {
                // show indeterminate progress until some bytes have been uploaded
                if (entry.getBytesUploaded() > 0) {
                    holder.progressBar.setIndeterminate(false);
                    holder.progressBar.setProgress(progress);
                } else {
                    holder.progressBar.setIndeterminate(true);
                    holder.progressBar.setProgress(0);
                }
            } else {
                holder.progressBar.setIndeterminate(false);
                holder.progressBar.setProgress(0);
            }

            // set the status text based on the state
            switch (entry.getState()) {
                // Sets the status label and, for some states, the progress icon, overriding the
                // cloud icon set above; a state without a case keeps that cloud icon.
                case Entry.STATE_UPLOADING:
                    holder.setStatusText(R.string.uploading);
                    break;
                case Entry.STATE_PAUSED:
                    holder.setStatusText(R.string.paused);
                    holder.progressIcon.setText(R.string.fa_pause);
                    break;
                // Failed and incomplete entries share the warning icon and the incomplete label.
                case Entry.STATE_FAILED:
                case Entry.STATE_INCOMPLETE:
                    holder.progressIcon.setText(R.string.fa_exclamation_triangle);
                    holder.setStatusText(R.string.incomplete);
                    break;
                // A complete upload that is not yet marked uploaded hides both text labels and
                // keeps only the bar.
                case Entry.STATE_UPLOAD_COMPLETE:
                    holder.statusText.setVisibility(View.GONE);
                    holder.progressText.setVisibility(View.GONE);
                    break;
                case Entry.STATE_UPLOAD_QUEUED:
                    // Queued entries read the paused-uploads setting on every call, so a global
                    // pause shows them as paused.
                    if (Settings.getPausedUploadState(context)) {
                        holder.progressIcon.setText(R.string.fa_pause);
                        holder.setStatusText(R.string.paused);
                    } else {
                        holder.progressIcon.setText(R.string.fa_cloud_upload);
                        holder.setStatusText(R.string.queued);
                    }
                    break;
            }
        }
    }

    /**
     * Row views are filled by ButterKnife through UploadsHelper$ViewHolder_ViewBinding, and each
     * field stays null until the constructor's bind call.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.assigned_task_entry_row_image) public ImageView image;
        @BindView(R.id.assigned_task_entry_row_container) public ViewGroup container;
        @BindView(R.id.assigned_task_entry_row_text) public TextView text;
        @BindView(R.id.assigned_task_entry_row_icon) public IconTextView imageIcon;
        @BindView(R.id.assigned_task_entry_row_status_icon) public IconTextView statusIcon;
        @BindView(R.id.assigned_task_entry_row_status_text) public TextView statusText;
        @BindView(R.id.assigned_task_entry_row_progress_text) public TextView progressText;
        @BindView(R.id.assigned_task_entry_row_progress_container) public ViewGroup progressContainer;
        @BindView(R.id.assigned_task_entry_row_progress_bar) public ProgressBar progressBar;
        @BindView(R.id.assigned_task_entry_row_progress_icon) public IconTextView progressIcon;
        @BindView(R.id.assigned_task_entry_row_bottom_pad) public View bottomPad;


        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void setStatusText(int resourceId) {
            // Status labels are upper-cased using the device's default locale.
            statusText.setText(itemView.getContext().getString(resourceId).toUpperCase());
        }
    }
}
