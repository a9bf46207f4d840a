package com.obralix.recorder.ui.ui.fab;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.obralix.recorder.util.DeviceUtils;

import java.io.IOException;

/**
 * Floating bubble with the front camera's live preview. A tap switches between the normal and
 * the large size. The preview stops while the bubble is hidden and starts again when it is shown.
 */
public class CameraFab extends FabButtonLayout implements TextureView.SurfaceTextureListener {
    private static final int LARGE_SIZE_DP = 160;
    private Camera camera;
    private SurfaceTexture surfaceTexture;
    private boolean suspended;
    private boolean originalSize = true;

    public CameraFab(Context context) {
        super(context);
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnBubbleClickListener(bubble -> toggleSize());
    }

    private void toggleSize() {
        if (windowContainer == null) return;
        originalSize = !originalSize;
        int sizeDp = originalSize ? 100 : LARGE_SIZE_DP;
        windowContainer.resizeCamera(this, DeviceUtils.dpToPixels(getContext(), sizeDp), originalSize);
    }

    private void openCamera() {
        if (camera != null || surfaceTexture == null) return;
        try {
            camera = Camera.open(findFrontCamera());
            camera.setDisplayOrientation(90);
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e("CameraFab", "openCamera", e);
            closeCamera();
        }
    }

    private static int findFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return i;
        }
        return 0;
    }

    private void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Restarts a preview stopped while the bubble was hidden; true when it was stopped.
     */
    public boolean resumePreview() {
        boolean wasSuspended = suspended;
        if (suspended) {
            suspended = false;
            openCamera();
        }
        return wasSuspended;
    }

    /**
     * True while the bubble is shown on the screen.
     */
    public boolean isOnScreen() {
        return windowContainer != null && windowContainer.containsView(this);
    }

    /**
     * The bubble was just hidden: the preview stops until resumePreview brings it back.
     */
    public void suspendPreview() {
        suspended = true;
        closeCamera();
    }

    /**
     * Turns the camera off and takes the bubble off the screen.
     */
    public void onBubbleReleased() {
        closeCamera();
        if (windowContainer != null) {
            windowContainer.removeViewFromWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        closeCamera();
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
        if (!suspended) openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        closeCamera();
        surfaceTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
