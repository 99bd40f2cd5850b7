/*
 * Backs the uploads RecyclerView with an Entry array. Each entry is drawn as a white rounded tile
 * with its description, thumbnail and progress in the signature colour, and taps are reported to a
 * listener. The array is either replaced whole by setEntries or patched one entry at a time by id
 * through updateEntry and removeEntry. Each change is followed by the matching notify call, so
 * only the affected row is redrawn. Thumbnail loading and progress drawing go through one shared
 * UploadsHelper.
 */
package com.calvetec.fieldnotesv3.uploads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.db.Entry;
import com.calvetec.fieldnotesv3.util.ArrayHelper;
import com.calvetec.fieldnotesv3.util.TileHelper;

public class UploadsAdapter extends RecyclerView.Adapter<UploadsHelper.ViewHolder> {

    public interface ItemClickedListener {
        void onItemClicked(Entry entry);
    }
    private ItemClickedListener itemClickedListener;

    private Entry[] entries;
    private int signatureColor;
    private UploadsHelper uploadsHelper;

    public UploadsAdapter(Entry[] entries, int signatureColor, ItemClickedListener itemClickedListener) {
        this.entries = entries;
        this.signatureColor = signatureColor;
        uploadsHelper = new UploadsHelper();
        this.itemClickedListener = itemClickedListener;
    }

    @Override
    public UploadsHelper.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.assigned_task_entry_row, parent, false);

        UploadsHelper.ViewHolder holder = new UploadsHelper.ViewHolder(view);

        return holder;
    }


    @Override
    public void onBindViewHolder(UploadsHelper.ViewHolder holder, final int position) {

        Context context = holder.image.getContext();


        // Captured as final for the click lambda. The listener is replaced on every bind, so a
        // recycled holder always reports the entry it currently shows.
        final Entry entry = entries[position];

        final int buttonBorderWidth = holder.image.getContext().getResources().getDimensionPixelOffset(R.dimen.rounded_border_stroke_width_thin);
        final int buttonBorderColor = ContextCompat.getColor(holder.image.getContext(), R.color.grey_rounded_border);
        // Tile container setup
        holder.container.setBackgroundResource(R.drawable.rounded_rectangle_white);
        holder.container.setClickable(true);
        holder.container.setOnClickListener(view -> {
            if (itemClickedListener != null) {
                itemClickedListener.onItemClicked(entry);
            }
        });
        // set stroke color
        TileHelper.setTileBackgroundStroke(holder.container, buttonBorderWidth, buttonBorderColor);


        // Description
        holder.text.setText(entry.getDescription());

        // Hide the image icon
        holder.imageIcon.setVisibility(View.GONE);


        uploadsHelper.loadImageInBg(holder.image.getContext(), position, entry, holder);
        uploadsHelper.updateProgressUI(context, holder, position, entry, signatureColor);


    }

    @Override
    public int getItemCount() {
        return entries.length;
    }

    public void setEntries(Entry[] entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    /**
     * Linear search by row id. If nothing matches, the loop ends with position equal to the array
     * length and the method returns. For example, with ids [4, 7, 9], an entry with id 7 replaces
     * slot 1 and only row 1 is redrawn.
     */
    public void updateEntry(Entry entry) {
        int position;
        for(position = 0; position < entries.length; position++) {
            if(entries[position].getId() == entry.getId()) {
                break;
            }
        }
        if (position >= entries.length) {
            return; // full list does not contain the item.
        }

        this.entries[position] = entry;
        notifyItemChanged(position);
    }

    /**
     * -1 marks not found; a null array leaves it there, so nothing changes. The array is replaced
     * before notifyItemRemoved, so getItemCount already reflects the removal when RecyclerView
     * asks for it.
     */
    public void removeEntry(Entry entry) {
        int position = -1;
        if(entries != null) {
            for(int i = 0; i < entries.length; i++) {
                if(entries[i].getId() == entry.getId()) {
                    position = i;
                    break;
                }
            }
        }
        if (position >= 0) {
            entries = ArrayHelper.removeElement(Entry.class, entries, entries[position]);
            notifyItemRemoved(position);
        }
    }
}
