/*
 * Shows a list of recorded videos in a RecyclerView, or a single placeholder row while the empty
 * flag is set. setItems diffs the incoming list against the current one, carries selections over
 * by source id by marking kept items locked, and drops selected ids that no longer appear. Bound
 * rows show the locked flag as their checkbox state. The mode field decides whether rows show a
 * checkbox (non-zero) or an option button (zero), and switching to mode zero clears the
 * selections. Clicks, long clicks and option taps go to the listener with the position and item
 * captured at bind time.
 */
package com.obralix.recorder.ui.tab_videos;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.util.VideoUtils;
import com.obralix.recorder.util.DeviceUtils;
import com.obralix.recorder.util.DateUtils;
import com.obralix.screen.recorder.R;

import lib.util.AppLogger;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * While true the adapter reports one row of view type 0, whatever the videos list holds.
     */
    private boolean empty;
    private List<CropEffect> videos = new ArrayList<>();
    /**
     * Zero shows each row's option button; any other value shows the selection checkbox instead.
     */
    private int mode;
    private VideoItemListener<CropEffect> listener;
    /**
     * Selected items keyed by source id; setItems prunes ids absent from the new list, and
     * setMode(0) empties it.
     */
    private HashMap<Long, CropEffect> selectedVideos = new HashMap<>();
    /**
     * Scratch map, rebuilt on each setItems, holding selected ids that the new list lacks.
     */
    private HashMap<Long, CropEffect> pendingRemoval = new HashMap<>();

    public VideosAdapter(VideoItemListener videoItemListener) {
        listener = videoItemListener;
    }

    Disposable disposable;

    /**
     * Leaves placeholder mode and redraws everything; selections are kept, unlike removeAllItems.
     */
    public void clearItems() {
        videos.clear();
        empty = false;
        notifyDataSetChanged();
    }

    /**
     * Disposes the subscription only if one is set and still active, so repeated calls do nothing.
     */
    public void release() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * Returns the backing list itself; edits made through it change the adapter's data without
     * notifying the view.
     */
    public List<CropEffect> getItems() {
        return videos;
    }

    public HashMap<Long, CropEffect> getSelectedMap() {
        return selectedVideos;
    }

    public void removeAllItems() {
        selectedVideos.clear();
        pendingRemoval.clear();

        clearItems();
    }

    @Override
    public int getItemCount() {
        // Example: with empty set and ten stored videos this still returns 1.
        return empty ? 1 : videos.size();
    }

    @Override
    public int getItemViewType(int position) {
        return empty ? 0 : 1;
    }

    /**
     * A null or empty list switches to the placeholder without clearing videos, so old items stay
     * stored until real data arrives.
     */
    public void setItems(List<CropEffect> newVideos) {
        if (newVideos != null && newVideos.size() > 0) {
            // Leaving the placeholder starts from an emptied list, so every row comes in as new.
            if (empty) clearItems();

            // Must run before videos is replaced: the callback holds the videos list itself, and
            // the diff is calculated at this moment, so clearing first would make old and new
            // compare as the same items.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new VideoDiffCallback(videos, newVideos));
            // Starts with every selected id and strikes out each one found in the new list.
            // Example: selected {3, 7} and a new list with source ids 3 and 5 leaves {7}, so 7 is
            // unselected and item 3 is marked locked.
            pendingRemoval = new HashMap<>(selectedVideos);
            for (CropEffect crop : newVideos) {
                if (selectedVideos.get(crop.getSourceId()) != null) {
                    // bind shows locked as the checked state, so a selection survives a reload
                    // that brings new item objects.
                    crop.setLocked(true);
                    pendingRemoval.remove(crop.getSourceId());
                }
            }
            if (pendingRemoval.size() > 0) {
                for (long i : pendingRemoval.keySet()) {
                    selectedVideos.remove(i);
                }
            }

            // Contents are replaced in place, so the list earlier returned by getItems sees the
            // new items.
            videos.clear();
            videos.addAll(newVideos);

            // Dispatched after the swap so the rebinds it triggers read the new items.
            diffResult.dispatchUpdatesTo(this);
        } else {
            // No diff is possible here, since the count becomes one placeholder row.
            empty = true;
            notifyDataSetChanged();
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Type 1 is a video row; any other type gets the placeholder layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_video, viewGroup, false);
            return new VideoViewHolder(view);
        } else {
            View emptyView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_data_empty, viewGroup, false);
            return new EmptyViewHolder(emptyView);
        }
    }


    public void setMode(int mode) {
        this.mode = mode;
        // Mode zero discards all selections; the full redraw then swaps checkboxes for option
        // buttons on every visible row.
        if (this.mode == 0) {
            selectedVideos.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Relies on the holder's own view type, which matches the 0 or 1 given by getItemViewType.
        if (viewHolder.getItemViewType() != 0) {
            VideoViewHolder holder = (VideoViewHolder) viewHolder;
            holder.bind(holder, position);
        } else {
            EmptyViewHolder holder = (EmptyViewHolder) viewHolder;
            holder.bind(holder, position);
        }
    }


    /**
     * Unlike setItems this leaves videos and selections untouched, so passing false shows the
     * stored list again.
     */
    public void setEmpty(boolean empty) {
        this.empty = empty;
        notifyDataSetChanged();
    }


    /**
     * Rows are paired by getId, then compared with equals to decide whether a paired row must be
     * rebound.
     */
    class VideoDiffCallback extends DiffUtil.Callback {

        private final List<CropEffect> oldList;
        private final List<CropEffect> newList;

        public VideoDiffCallback(List<CropEffect> oldList, List<CropEffect> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            try {
                // Any exception, such as a null element, counts as changed content, so the row is
                // redrawn and the diff continues.
                return ((oldList != null) && oldList.get(oldItemPosition).equals(newList.get(newItemPosition)));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            try {
                // A failure is logged and treated as different items, which yields a remove plus
                // an insert instead of a move or update.
                return (oldList != null) && (oldList.get(oldItemPosition).getId() == newList.get(newItemPosition).getId());
            } catch (Exception e) {
                AppLogger.logException(e);
                return false;
            }
        }

    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_video_name)
        public TextView tvTitle;
        @BindView(R.id.tv_video_meta)
        public TextView tvMeta;
        @BindView(R.id.tv_video_duration)
        public TextView tvDuration;
        @BindView(R.id.img_video_thumb)
        public ImageView imgThumb;
        @BindView(R.id.cbCheck)
        public CheckBox cbSelect;
        @BindView(R.id.imgOption)
        public ImageView imgOption;

        public VideoViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }

        public void bind(VideoViewHolder holder, int position) {

            // The context comes from the first bound row and is reused for Glide and for the
            // database lookup.
            if (context == null) {
                context = holder.itemView.getContext();
            }

            CropEffect video = videos.get(position);

            // A row whose file no longer exists is deleted from the database; it is still bound to
            // its own item until the reload drops it.
            handleMissingFile(video);

            String size = VideoUtils.formatFileSize(video.getSize());
            String dateInfo = DateUtils.formatDate(video.getTimeCreate());

            holder.tvTitle.setText(TextUtils.isEmpty(video.getName()) ? "" : video.getName());
            // Example: a size text and a date text joined as size ･ date on one line.
            holder.tvMeta.setText(size + " ･ " + dateInfo);
            holder.tvDuration.setText(DateUtils.formatClock(video.getDurationValue()));
            Glide.with(context).load(video.getPath())
                    .apply(DeviceUtils.defaultImageOptions())
                    .into(holder.imgThumb);
            //handle items ui for each modes
            if (mode == 0) {
                if (holder.cbSelect.getVisibility() != View.GONE) holder.cbSelect.setVisibility(View.GONE);
                if (holder.imgOption.getVisibility() != View.VISIBLE) holder.imgOption.setVisibility(View.VISIBLE);
            } else {
                if (holder.cbSelect.getVisibility() != View.VISIBLE) holder.cbSelect.setVisibility(View.VISIBLE);
                if (holder.imgOption.getVisibility() != View.GONE) holder.imgOption.setVisibility(View.GONE);
            }

            // The checkbox reads the item's locked flag, not selectedVideos, so it reflects the
            // selection as applied by the last setItems.
            holder.cbSelect.setChecked(video.isLocked());

            // The position is fixed at bind time; if rows shift without a rebind, callbacks report
            // this stored value.
            final int itemPos = position;
            final CropEffect item = video;
            holder.itemView.setOnLongClickListener(v -> {
                if (listener != null)
                    listener.onItemLongClick(itemPos, item);
                // Returning true consumes the long press so the plain click listener does not also
                // fire.
                return true;
            });
            holder.itemView.setOnClickListener(v -> {
                if (listener != null)
                    listener.onItemClick(itemPos, item);
            });

            holder.imgOption.setOnClickListener(v -> {
                if (listener != null)
                    listener.onItemMenuClick(itemPos, item, holder.imgOption);
            });
        }

        /**
         * Deletes the item's database record when its file is gone and returns true; the check and
         * delete run synchronously during binding.
         */
        private boolean handleMissingFile(CropEffect video) {
            boolean result;
            File file = new File(video.getPath());
            if (!file.exists()) {
                MyDatabase.getInstance(context).videoDao().delete(video);
                result = true;
            } else {
                result = false;
            }
            return result;
        }

    }

    /**
     * Placeholder row; its bind does nothing, as the inflated layout alone shows the empty state.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.img_data_empty)
        public ImageView imgThumb;

        public EmptyViewHolder(View v) {
            super(v);
        }

        public void bind(EmptyViewHolder holder, int position) {
        }

    }

}
