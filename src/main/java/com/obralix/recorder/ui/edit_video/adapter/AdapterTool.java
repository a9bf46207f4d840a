/*
 * Shows tool entries, each an icon and a name, as RecyclerView rows and reports taps on them.
 * onCreateViewHolder inflates a row, and onBindViewHolder hands the ToolItem at that position to
 * ViewHolder.bindItem. A tap passes that entry's icon resource id to OnToolClickListener, not its
 * position or name.
 */
package com.obralix.recorder.ui.edit_video.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obralix.screen.recorder.R;

import java.util.List;

public class AdapterTool extends RecyclerView.Adapter<AdapterTool.ViewHolder> {

    /**
     * Kept by reference and read directly by getItemCount and onBindViewHolder. The adapter never
     * notifies, so whoever changes the list must do it.
     */
    List<ToolItem> items;
    OnToolClickListener listener;

    public AdapterTool(List<ToolItem> items, OnToolClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.bindItem(items.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_layout_tool, viewGroup, false);
        return new ViewHolder(view);
    }

    public static class ToolItem {
        int iconRes;
        String name;

        public ToolItem(int iconRes, String name) {
            this.iconRes = iconRes;
            this.name = name;
        }
    }

    public interface OnToolClickListener {
        void onItemClick(int iconRes);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.iv_icon_tool)
        ImageView imageView;

        @BindView(R.id.tv_name_tool)
        TextView textView;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        public void bindItem(ToolItem item, OnToolClickListener listener) {
            imageView.setImageResource(item.iconRes);
            textView.setText(item.name);
            // A fresh click listener is set on every bind, so a recycled row reports the icon of
            // the item it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener may be null; taps are then ignored.
                    if (listener != null) {
                        listener.onItemClick(item.iconRes);
                    }
                }
            });
        }
    }
}
