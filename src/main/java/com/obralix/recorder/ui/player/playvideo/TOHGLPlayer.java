/*
 * Hosts an ExoPlayer PlayerView together with a photo editor view and an effect overlay container,
 * all looked up from the inflated layout in onFinishInflate. A caption wall is created there and
 * its view is placed in the overlay container. syncViewSize gives the editor and the overlay the
 * size of the player's video content frame. normalizeCoordinates converts pixel offsets into
 * fractions of that same frame.
 */
package com.obralix.recorder.ui.player.playvideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.ui.PlayerView;
import com.obralix.photoeditor.PhotoEditorView;
import com.obralix.recorder.ui.ui.tool.sub.caption.CaptionWallManager;
import com.obralix.screen.recorder.R;

public class TOHGLPlayer extends LinearLayout {
    private PhotoEditorView photoEditorView;
    private FrameLayout effectOverlay;
    private CaptionWallManager captionWall;

    private PlayerView playerView;

    public TOHGLPlayer(Context context) {
        super(context);
    }

    public void addOverlayView(View view, int position) {
        // position is only range-checked against 0..child count, and addView(view) then appends
        // the view at the end. A view that is already a direct child is not added a second time.
        if (!containsOverlayView(view) && position >= 0 && position <= this.effectOverlay.getChildCount()) {
            this.effectOverlay.addView(view);
        }
    }

    /**
     * Compares by identity and checks direct children only.
     */
    public boolean containsOverlayView(View view) {
        int len = this.effectOverlay.getChildCount();
        for (int i = 0; i < len; i++) {
            if (this.effectOverlay.getChildAt(i) == view) {
                return true;
            }
        }
        return false;
    }

    public CaptionWallManager getCaptionWall() {
        return this.captionWall;
    }

    /**
     * Meant to be called after layout. Before layout, the content frame reports a width and height
     * of 0.
     */
    public void syncViewSize() {
        View contentFrame = this.playerView.findViewById(R.id.exo_content_frame);
        int width = contentFrame.getWidth();
        int height = contentFrame.getHeight();
        ViewGroup.LayoutParams layoutParams = this.photoEditorView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        this.photoEditorView.setLayoutParams(layoutParams);

        // The overlay gets the same LayoutParams instance as the editor, so both take the content
        // frame's width and height.
        this.effectOverlay.setLayoutParams(layoutParams);
    }

    public float[] normalizeCoordinates(int[] touchPosMargin) {
        View contentFrame = this.playerView.findViewById(R.id.exo_content_frame);
        // Example: an offset of (270, 480) in a 1080x1920 frame gives (0.25, 0.25). Before layout
        // the frame is 0 wide, and float division then yields Infinity or NaN instead of throwing.
        return new float[]{(float) touchPosMargin[0] / contentFrame.getWidth(), (float) touchPosMargin[1] / contentFrame.getHeight()};
    }

    public TimedPlayer getPlayer() {
        // Returns null if no player is set, and throws ClassCastException if the player is not a
        // TimedPlayer.
        return (TimedPlayer) this.playerView.getPlayer();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The order matters: addOverlayView reads effectOverlay, so it runs only after the
        // findViewById lookups, and captionWall must exist before its view is added.
        this.captionWall = new CaptionWallManager(getContext());
        setupViews();
        effectOverlay = findViewById(R.id.effect_overlay_container);
        playerView = findViewById(R.id.player);
        photoEditorView = findViewById(R.id.fr_video_caontainer);
        addOverlayView(captionWall.getView(), 0);
    }

    private void setupViews() {
    }

    public TOHGLPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TOHGLPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
