/*
 * Shows image MediaItems in a RecyclerView with an optional checkbox selection mode. Selection
 * lives in selectedItems, keyed by each item's sequence, and in each item's selected flag;
 * updateItems carries both across a reload and drops selections whose items vanished. New lists
 * are diffed by sequence for identity and by equals for content, then the items list is replaced
 * in place. Binding a row loads its thumbnail from the file path, wires click, long click and
 * checkbox changes to the listener, and deletes the item's database row when its file no longer
 * exists.
 */
package com.obralix.recorder.ui.tab_images;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.model2.MediaItem;
import com.obralix.recorder.ui.tab_videos.VideoItemListener;
import com.obralix.recorder.util.DeviceUtils;
import com.obralix.screen.recorder.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<MediaItem> items;
    /**
     * Keyed by getSequence(); updateItems prunes keys absent from a new list.
     */
    private HashMap<Long, MediaItem> selectedItems = new HashMap<>();
    /**
     * 1 shows the checkboxes; setting 0 also empties the selection.
     */
    private int selectionMode;
    Context context;
    private VideoItemListener<MediaItem> listener;
    private boolean isGrowing;
    private HashMap<Long, MediaItem> removedIds;
    /**
     * While true, getItemCount reports one row regardless of items; clearItems resets it.
     */
    private boolean showLoader;

    public void setSelectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
        if (this.selectionMode == 0) {
            selectedItems.clear();
        }
        notifyDataSetChanged();
    }

    public int getSelectionMode() {
        return selectionMode;
    }

    public List<MediaItem> getItems() {
        return items;
    }

    public boolean isGrowing() {
        return isGrowing;
    }

    public void clearItems() {
        items.clear();
        showLoader = false;
        notifyDataSetChanged();
    }

    /**
     * items is kept by reference, so clearItems and updateItems also change the caller's list.
     */
    public ImagesAdapter(List<MediaItem> items, VideoItemListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return showLoader ? 1 : items.size();
    }

    /**
     * isGrowing is true only when the new list is strictly longer. The diff must be computed
     * before items is cleared, because DiffCallback holds the live list and would otherwise
     * compare against an empty one. A null list empties items.
     */
    public void updateItems(List<MediaItem> newItems) {
        if (newItems != null) {
            isGrowing = newItems.size() > items.size();
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffCallback(items, newItems));

            // find the removed items for removing from selectedItems
            removedIds = new HashMap<>(selectedItems);
            for (MediaItem item : newItems) {
                if (selectedItems.get(item.getSequence()) != null) {
                    item.setSelected(true);
                    removedIds.remove(item.getSequence());
                }
            }

            if (removedIds.size() > 0) {
                for (long key : removedIds.keySet()) {
                    selectedItems.remove(key);
                }
            }

            items.clear();
            items.addAll(newItems);
            // Dispatched only after items holds the new list, so rebinds triggered by these
            // updates read the new contents.
            diffResult.dispatchUpdatesTo(ImagesAdapter.this);
        } else {
            clearItems();
        }
    }

    public HashMap<Long, MediaItem> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ImageViewHolder) holder).bindItem((ImageViewHolder) holder, position);
    }

    /**
     * Sequence decides identity, so an item that changed position is reported as a move; equals
     * then decides whether a kept item is redrawn.
     */
    public static class DiffCallback extends DiffUtil.Callback {
        private final List<MediaItem> oldItems;
        private final List<MediaItem> newItems;

        public DiffCallback(List<MediaItem> oldItems, List<MediaItem> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return (oldItems.get(oldItemPosition).getSequence() == newItems.get(newItemPosition).getSequence());
        }
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.iv_image)
        public ImageView imgThumb;
        @BindView(R.id.cb_image)
        public CheckBox cbSelect;

        public ImageViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bindItem(ImageViewHolder holder, int position) {
            // context is taken from the first bound row and reused for image loading and database
            // access.
            if (context == null) context = holder.itemView.getContext();
            MediaItem item = items.get(position);
            // A missing file's row is still bound to its own item until the reload drops it.
            removeIfMissing(item);

            DeviceUtils.loadImage(context, Uri.fromFile(new File(item.getPath())), R.drawable.bg_round_black_alpha, holder.imgThumb);

            holder.cbSelect.setVisibility(selectionMode == 1
                    ? View.VISIBLE : View.GONE);
            // The listener is set before setChecked, replacing the recycled box's old listener.
            // Restoring this item's state can therefore report onItemCheckChanged for this same
            // item when the box previously held the other state.
            holder.cbSelect.setOnCheckedChangeListener((buttonView, isChecked)
                    -> listener.onItemCheckChanged(item, isChecked));
            holder.cbSelect.setChecked(item.isSelected());

            // Returning true consumes the long press, so the ordinary click does not also fire.
            holder.itemView.setOnLongClickListener(view -> {
                if (listener != null) listener.onItemLongClick(position, item);
                return true;
            });

            holder.itemView.setOnClickListener(view -> {
                if (listener != null) listener.onItemClick(position, item);
            });
        }

        /**
         * Checks the file on disk and, when it is absent, deletes the item through imageDao on the
         * calling thread; returns true for a missing file.
         */
        private boolean removeIfMissing(MediaItem item) {
            File file = new File(item.getPath());
            boolean exists = file.exists();

            if (!exists) {
                MyDatabase.getInstance(context).imageDao().delete(item);
            }
            return !exists;
        }
    }

}
