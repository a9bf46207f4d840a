/*
 * Shows a horizontal strip of frame images supplied by a SnippetSource, padded at both ends by
 * blank spacer items half the view's width wide. The adapter asks the source for the count and
 * hands each frame holder to bindSnippet, and setting a new source rebinds everything. Because it
 * extends ScrollGuardRecyclerView, scrolls requested from its own onScrolled listeners are
 * dropped.
 */
package com.obralix.recorder.ui.ui.tool.toolview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obralix.screen.recorder.R;

public class SnippetStripView extends ScrollGuardRecyclerView {

    private SnippetSource snippetSource;
    /**
     * Positions 0 and getItemCount()-1 are spacers (type 1) and 1 to count are frames (type 2);
     * with count 5 there are 7 items and frames sit at 1 to 5, the position passed to bindSnippet.
     * A null source yields no items.
     */
    private RecyclerView.Adapter snippetAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Spacer width is half the view width at the moment the holder is created.
            int viewWidth = getWidth();
            if (viewType == 1) {
                //spacer
                View spacerView = new View(parent.getContext());
                spacerView.setLayoutParams(new RecyclerView.LayoutParams(viewWidth / 2,
                        RecyclerView.LayoutParams.MATCH_PARENT
                ));
                return new SpacerViewHolder(spacerView);
            }
            ImageView imageView = new ImageView(getContext());
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    getContext().getResources().getDimensionPixelSize(R.dimen.edit_video_snippet_bg_frame_width),
                    getContext().getResources().getDimensionPixelSize(R.dimen.edit_video_snippet_bg_height)
            );
            imageView.setLayoutParams(layoutParams);
            return new FrameViewHolder(imageView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Spacers carry no data, so only frame holders are bound.
            if (getItemViewType(position) == 2 && holder instanceof FrameViewHolder) {
                if (snippetSource != null) {
                    snippetSource.bindSnippet(((FrameViewHolder) holder), position);
                }
            }
        }

        @Override
        public int getItemCount() {
            if (snippetSource == null) {
                return 0;
            }
            return snippetSource.getCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (snippetSource == null || position == 0 || position == getItemCount() - 1) {
                return 1;
            }
            return 2;
        }
    };

    public SnippetStripView(Context context) {
        super(context);
        initLayout();
    }

    public void setSnippetSource(SnippetSource snippetSource) {
        this.snippetSource = snippetSource;
        snippetAdapter.notifyDataSetChanged();
    }

    private void initLayout() {
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        setAdapter(snippetAdapter);
    }

    public interface SnippetSource {
        int getCount();

        /**
         * Binds data to the frame holder at the given position.
         */
        void bindSnippet(FrameViewHolder holder, int position);
    }

    /**
     * The item view must be an ImageView; its image is centered without scaling.
     */
    public static class FrameViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public FrameViewHolder(View itemView) {
            super(itemView);
            imageView = ((ImageView) itemView);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
        }
    }

    static class SpacerViewHolder extends RecyclerView.ViewHolder {
        SpacerViewHolder(View itemView) {
            super(itemView);
        }
    }
}
