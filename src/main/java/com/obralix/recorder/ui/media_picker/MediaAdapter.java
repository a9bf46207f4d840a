/*
 * Lists media for a picker in a RecyclerView in one of two modes fixed at construction. A
 * mediaType of 1 gives a grid row per item with a thumbnail and a selection mark; any other value
 * gives a sound row with play and add buttons. Clicks reach the host through a
 * MediaSelectListener. All sound rows share one ExoPlayer owned by the adapter and one
 * selectedPosition. So starting a row first unmarks the previous one, and the player's end and
 * error callbacks unmark whichever row selectedPosition names.
 */
package com.obralix.recorder.ui.media_picker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.ToastUtils;
import com.obralix.recorder.util.DeviceUtils;
import com.obralix.recorder.util.VideoUtils;
import com.obralix.screen.recorder.R;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.File;
import java.util.ArrayList;

public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Index of the sound row last started; -1 means none has been started yet. Ending or stopping
     * playback does not reset it; only the next play overwrites it.
     */
    int selectedPosition = -1;
    /**
     * Decides the holder type for every row; getItemViewType is not overridden, so all rows share
     * one view type.
     */
    int mediaType;
    /**
     * Shared by all sound holders; null until the first sound bind and again after releasePlayer.
     */
    SimpleExoPlayer audioPlayer;
    /**
     * The same list object the caller passes in; the adapter never adds or removes entries, so the
     * caller's changes show after a notify call.
     */
    private ArrayList<MediaObj> items;
    private MediaSelectListener listener;
    private Context context;

    public MediaAdapter(Context context, ArrayList<MediaObj> items, int type) {
        this.context = context;
        this.items = items;
        this.mediaType = type;
    }

    /**
     * Stops and releases the shared player and drops the reference, so the next
     * SoundViewHolder.bind builds a fresh one through initPlayer. With no player it does nothing.
     */
    public void releasePlayer() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Only mediaType picks the layout; viewType is not used.
        if (mediaType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_video_picker, parent, false);
            return new VideoImageViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sound_picker, parent, false);
            return new SoundViewHolder(v);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    public void setSelectListener(MediaSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Serves as the check for adding a sound: an exception while VideoUtils.getDuration reads the
     * file, or a duration of zero or less, both give false.
     */
    private boolean hasDuration(MediaObj item) {
        try {
            return VideoUtils.getDuration(item.getPath()) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts match onCreateViewHolder because both branch on the same mediaType, which this
        // class sets only in its constructor.
        if (mediaType == 1) {
            ((VideoImageViewHolder) holder).bind(items.get(position));
        } else {
            ((SoundViewHolder) holder).bind(position);
        }
    }


    /**
     * Grid row for one item; bind stores the item that a click later reports.
     */
    public class VideoImageViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.imv_is_video)
        ImageView imvIsVideo;
        @BindView(R.id.imv_select)
        ImageView imvSelect;
        @BindView(R.id.imv_thumbnail)
        ImageView imgThumbnail;
        private MediaObj item;

        public VideoImageViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @OnClick(R.id.cv_container)
        void onClick(View view) {
            // Only cv_container is bound to this method, so the switch has a single case.
            switch (view.getId()) {
                case R.id.cv_container:
                    if (listener != null) {
                        // Reports the item from the latest bind, so a recycled holder reports its
                        // current row.
                        listener.onItemClick(item);
                    }
                    break;
            }
        }

        private void bind(MediaObj item) {
            this.item = item;

            // For item type 1 the video mark is shown and the item's own thumbnail bitmap is set
            // when it has one. Other types hide the mark and load the image from the file path
            // through DeviceUtils.loadImage.
            if (item.getType() == 1) {
                imvIsVideo.setVisibility(View.VISIBLE);
                if (item.getThumbnail() != null)
                    imgThumbnail.setImageBitmap(item.getThumbnail());
            } else {
                imvIsVideo.setVisibility(View.GONE);
                DeviceUtils.loadImage(context, item.getPath(), 0, imgThumbnail);
            }

            // The mark follows isSelected, which the host toggles before calling
            // notifyDataSetChanged.
            imvSelect.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sound row: play toggles a preview through the shared player, and add reports the item if its
     * duration is positive.
     */
    public class SoundViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_sound_name)
        TextView tvSoundName;
        @BindView(R.id.iv_play_sound)
        ImageView ivPlay;
        @BindView(R.id.iv_add_sound)
        ImageView ivAdd;
        MediaObj item;
        /**
         * mediaSource and dataSourceFactory are rebuilt on every startPlayback.
         */
        ProgressiveMediaSource mediaSource;
        DefaultDataSourceFactory dataSourceFactory;

        public SoundViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * The player and its listener are built only once. The listener reports the item at
         * selectedPosition, whichever holder created the player.
         */
        private void initPlayer() {

            // The null check makes the player shared: the first sound bind builds it, and later
            // binds reuse it until releasePlayer clears it.
            if (audioPlayer == null) {
                com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
                DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, trackSelectionFactory);

                audioPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
                audioPlayer.addListener(new Player.EventListener() {
                    @Override
                    public void onSeekProcessed() {
                        Player.EventListener.super.onSeekProcessed();
                    }

                    @Override
                    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                        Player.EventListener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
                    }

                    @Override
                    public void onLoadingChanged(boolean isLoading) {
                        Player.EventListener.super.onLoadingChanged(isLoading);
                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        if (playbackState == Player.STATE_ENDED) {//Player has completed playing a source
                            // On completion the selected row is unmarked and passed to notifyItemChanged. Nothing
                            // is done when no row is selected.
                            stopPlayback();
                            if (selectedPosition == -1)
                                return;

                            items.get(selectedPosition).setSelected(false);
                            MediaAdapter.this.notifyItemChanged(selectedPosition);
                        }
                    }

                    @Override
                    public void onPositionDiscontinuity(int reason) {
                        Player.EventListener.super.onPositionDiscontinuity(reason);
                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) {
                        Player.EventListener.super.onRepeatModeChanged(repeatMode);
                    }

                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                        // On a playback error the selected row is unmarked first. Then the
                        // listener hears onUnsupportedItem if the path is not an audio file by
                        // MediaLoaderTask.isAudioFile, or onMediaSourceError if it is one. Items
                        // with an empty path report nothing.
                        stopPlayback();
                        if (selectedPosition == -1)
                            return;
                        MediaObj item = items.get(selectedPosition);
                        items.get(selectedPosition).setSelected(false);
                        MediaAdapter.this.notifyItemChanged(selectedPosition);
                        if (listener != null) {
                            if (item != null && !TextUtils.isEmpty(item.getPath())) {
                                if (!MediaLoaderTask.isAudioFile(item.getPath())) {
                                    listener.onUnsupportedItem(item);
                                } else {
                                    listener.onMediaSourceError(item);
                                }
                            }
                        }

                    }

                    @Override
                    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                        Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
                    }

                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                        Player.EventListener.super.onTracksChanged(trackGroups, trackSelections);
                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                        Player.EventListener.super.onPlaybackParametersChanged(playbackParameters);
                    }
                });
            }
        }

        /**
         * Stops without releasing, so startPlayback can prepare the same player again.
         */
        private void stopPlayback() {
            if (audioPlayer != null) {
                audioPlayer.stop();
            }

        }

        /**
         * Playback starts only if the item at selectedPosition is still marked selected. Otherwise
         * the player gets setPlayWhenReady(false).
         */
        private void startPlayback() {
            if (selectedPosition == -1)
                return;

            // Reads the row at selectedPosition, not this holder's item, so it plays whichever row
            // was chosen last.
            MediaObj item = items.get(selectedPosition);
            if (item.isSelected()) {
                try {
                    // Stopping first drops any source still loaded from an earlier row before the
                    // new one is prepared.
                    stopPlayback();
                    // Playback reads a local file: the path becomes a file Uri, and the user agent
                    // string only labels this data source.
                    dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "MediaPickerAudioPlayer"));

                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(new File(item.getPath())));
                    AudioAttributes.Builder builder = new AudioAttributes.Builder();
                    builder.setUsage(C.USAGE_MEDIA);
                    builder.setContentType(C.CONTENT_TYPE_MOVIE);
                    AudioAttributes audioAttributes = builder.build();
                    // The true flag lets the player handle audio focus for this media playback.
                    audioPlayer.setAudioAttributes(audioAttributes, true);
                    audioPlayer.prepare(mediaSource);
                    // Sound starts once prepare has buffered enough; completion and errors come
                    // back through the listener set in initPlayer.
                    audioPlayer.setPlayWhenReady(true);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    System.out.println("Exception of type : " + e.toString());
                    e.printStackTrace();
                }
            } else {
                audioPlayer.setPlayWhenReady(false);
            }
        }

        /**
         * Unmarks the previously playing row and has it rebound so its icon goes back to play; the
         * player itself is stopped later, in startPlayback.
         */
        private void stopPreviousSound() {
            if (selectedPosition != -1) {
                items.get(selectedPosition).setSelected(false);
                MediaAdapter.this.notifyItemChanged(selectedPosition);
            }
        }

        private void bind(int position) {
            // item is replaced on every bind, and the click lambdas below read this field, so they
            // act on the row now shown.
            item = items.get(position);

            ivAdd.setOnClickListener(view -> {
                // Example: a file whose duration reads as 0 shows the unsupported-format toast
                // instead of being reported.
                if (listener != null && hasDuration(item)) {
                    listener.onItemClick(item);
                } else {
                    ToastUtils.showShort(context.getString(R.string.error_does_not_support_this_audio_format));
                }
            });

            updatePlayIcon(item);

            // Example: row 2 is playing and row 5 is tapped. Row 2 is unmarked and rebound,
            // selectedPosition becomes 5, and row 5 is marked. startPlayback then stops the player
            // and prepares row 5's file. Tapping row 5 again unmarks it and stops playback.
            ivPlay.setOnClickListener(view -> {
                if (item.isSelected()) {
                    item.setSelected(false);
                    stopPlayback();
                } else {
                    stopPreviousSound();
                    selectedPosition = position;
                    item.setSelected(true);
                    startPlayback();
                }
                updatePlayIcon(item);
            });
            // Runs on each bind but builds a player only when none exists.
            initPlayer();
            tvSoundName.setText(item.getName());
        }

        /**
         * Pause icon while the item is marked playing, play icon otherwise.
         */
        private void updatePlayIcon(MediaObj item) {
            Drawable icon;
            if (item.isSelected()) {
                icon = context.getResources().getDrawable(R.drawable.ic_pause_circle_outline_primary_24dp);
            } else {
                icon = context.getResources().getDrawable(R.drawable.ic_play_circle_outline_primary_24dp);
            }

            ivPlay.setImageDrawable(icon);
        }

    }

    /**
     * Implemented by the host to receive picks and playback failures.
     */
    public interface MediaSelectListener {
        void onItemClick(MediaObj item);

        void onUnsupportedItem(MediaObj item);

        void onMediaSourceError(MediaObj item);
    }
}
