/*
 * Manages the recorder's floating overlay windows: a main bubble with its pop-up menu, optional
 * capture and brush tool bubbles, a camera bubble, a drawing layer, a trash target, a countdown
 * label and a preview dialog. Each window is added through the WindowManager inside a post to the
 * main looper, and the views list records what is attached, so the show, hide and remove loops and
 * the contains checks work on it. CodecHelper's state picks the menu icons at construction.
 * startRecording, stopRecording and setCountDown then swap icons and timer text. Bubble drag
 * callbacks show the trash target, snap bubbles into it and remove those dropped inside.
 */
package com.obralix.recorder.ui.ui.float_view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.preferences.AppPreferences;
import com.obralix.recorder.capture.CodecHelper;
import com.obralix.recorder.ui.permission.PermissionActivity;
import com.obralix.recorder.ui.ui.dailog.PreviewDialog;
import com.obralix.recorder.ui.ui.dailog.ShowSettingDialog;
import com.obralix.recorder.ui.ui.fab.BubbleTrashView;
import com.obralix.recorder.ui.ui.fab.CameraFab;
import com.obralix.recorder.ui.ui.fab.FabButtonLayout;
import com.obralix.recorder.ui.ui.fab.MainButton;
import com.obralix.recorder.ui.ui.menu.SuspendButtonLayout;
import com.obralix.recorder.util.DeviceUtils;
import com.obralix.recorder.util.TimeUtils;
import com.obralix.screen.recorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WindowContainer {
    /**
     * Overwritten by every constructor call and shared by all instances; the height excludes the
     * status bar, so 2400 px minus an 80 px bar stores 2320.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Makes the snap vibration in centerOnOverlay play once for each entry into the trash area;
     * onBubbleMoved clears it when the bubble leaves.
     */
    boolean hasShownHint;
    private SuspendButtonLayout.OnSuspendListener suspendListener;
    private Context context;
    private FabButtonLayout.OnBubbleRemoveListener removeListener;
    private BubbleTrashView overlayView;
    /**
     * Windows currently attached. Entries are added only when the posted add runs, so contains()
     * stays false right after an add call until the main looper reaches that post.
     */
    private List<View> views;
    private final WindowManager windowManager;
    private MainButton mainButton;
    private SuspendButtonLayout suspendLayout;
    /**
     * Width and height in pixels of every bubble window built by createBubbleParams, from 54 dp.
     */
    private final int bubbleSize;
    /**
     * Checked by onBubbleMoved so the main button cannot be dragged to the trash while recording.
     */
    private boolean isRecording;
    /**
     * While true, showAllViews re-shows nothing.
     */
    private boolean isCountingDown;
    /**
     * While true, showRecordingViews returns without touching any window.
     */
    private boolean isPaused;
    private CameraFab cameraFab;

    /**
     * Menu icons used when idle; the recording and paused sets below have five entries, with a
     * transparent colour at both ends.
     */
    private int[] homeIconIds = new int[]{R.drawable.ic_home_record,
            R.drawable.ic_home_capture, R.drawable.ic_home_settings, R.drawable.ic_home_menu};
    private int[] recordingIconIds = new int[]{R.color.transparent,
            R.drawable.ic_home_stop, R.drawable.ic_home_pause, R.drawable.ic_home_settings, R.color.transparent};
    /**
     * Same as the recording set except the second entry, which shows play instead of stop.
     */
    private int[] pausedIconIds = new int[]{R.color.transparent,
            R.drawable.ic_play_arrow, R.drawable.ic_home_pause, R.drawable.ic_home_settings, R.color.transparent};
    /**
     * Runs the menu auto-close; scheduleHide recreates it if it is null.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs 3 s after the menu opens (see scheduleHide) and closes it through closeMenu.
     */
    private Runnable hideRunnable = () -> closeMenu(true);

    /**
     * Rebuilt on each brush click; showAllViews removes it from the window again.
     */
    private DrawViewContainer drawView;

    /**
     * Windows are created only when overlay permission is held. Without it suspendLayout and
     * mainButton stay null and hasViews is false, which is why the public methods that touch them
     * check canDrawOverlays first.
     */
    public WindowContainer(Context context, SuspendButtonLayout.OnSuspendListener suspendListener,
                           FabButtonLayout.OnBubbleRemoveListener removeListener) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.suspendListener = suspendListener;

        views = new ArrayList<>();
        screenWidth = DeviceUtils.getScreenWidth(context);
        screenHeight = DeviceUtils.getScreenHeight(context) - DeviceUtils.getStatusBarHeight(context);
        bubbleSize = DeviceUtils.dpToPixels(context, 54);
        this.removeListener = removeListener;
        // The trash overlay is added first. All adds post to the same main looper in FIFO order,
        // so windows are attached in call order.
        if (canDrawOverlays(context)) {
            addOverlayView();
            refreshState();
        }
    }

    /**
     * Maps CodecHelper's state string to an icon set: "recording" gives the recording set, "pause"
     * the paused set, anything else the home set. The menu is built before the main button because
     * addMainButton binds to the suspendLayout field, which addSuspendLayout assigns at once
     * rather than in a post. The main button shows the timer when recording or paused.
     */
    private void refreshState() {
        CodecHelper inst = CodecHelper.getInstance(context);
        boolean isRecording = inst.isRecording() || inst.isPaused();
        switch (inst.getState()) {
            case "recording":
                addSuspendLayout(recordingIconIds);
                break;
            case "pause":
                addSuspendLayout(pausedIconIds);
                break;
            default:
                addSuspendLayout(homeIconIds);
                break;
        }
        addMainButton(isRecording);
        restoreToolButtons();
    }

    /**
     * Opens the menu and starts the 3 s auto-close; does nothing before the menu exists.
     */
    private void openMenu() {
        if (suspendLayout == null) return;
        suspendLayout.openMenu();
        scheduleHide();
    }

    // add btn
    private void addMainButton(boolean restoreRecording) {
        // Starts near the right edge at mid height, the same spot attachLayout moves the menu to.
        // With a 1080 px width, 50 dp = 150 px and screenHeight 2320, this gives x = 930, y =
        // 1160.
        WindowManager.LayoutParams layoutParams = createBubbleParams((screenWidth - DeviceUtils.dpToPixels(context, 50))
                , screenHeight / 2);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mainButton = new MainButton(getContext());
        mainButton.setIdBtn(R.id.main_btn);
        mainButton.setTag("main_btn_tag");
        mainButton.setWindowManager(windowManager);
        mainButton.setLayoutParams(layoutParams);
        mainButton.setWindowContainer(this);
        mainButton.setBindToMenu(suspendLayout);
        mainButton.setOnBubbleRemoveListener(removeListener);
        // When the menu reports status 2 or 3, clicks are ignored. Otherwise an idle menu opens
        // and an opened one closes; in any other state nothing happens.
        mainButton.setOnBubbleClickListener((bubble) -> {
            if (suspendLayout.getSuspendedStatus() != 2
                    && suspendLayout.getSuspendedStatus() != 3) {
                if (suspendLayout.isIdle()) {
                    openMenu();
                } else if (suspendLayout.isOpened()) {
                    hideSuspendLayout();
                }
            }
        });
        addViewToWindow(mainButton);
        // Restores timer mode after a restart, and sets isRecording so the trash overlay stays
        // hidden while the main button is dragged.
        if (restoreRecording) {
            isRecording = true;
            mainButton.setBackgroundResourceBg(R.drawable.ic_home_timer);
        }
    }

    private MainButton brushButton;

    /**
     * Skips creation if the brush bubble is already attached. It sits at the left edge, one bubble
     * plus 16 dp above the capture bubble. For example, 1160 − (162 + 48) = 950 with 54 dp = 162
     * px and 16 dp = 48 px.
     */
    private void addBrushButton() {
        if (brushButton != null && views.contains(brushButton)) {
            return;
        }
        brushButton = addToolButton(R.drawable.ic_status_edit, 0, screenHeight / 2 - (bubbleSize + SizeUtils.dp2px(16)));
        brushButton.setOnBubbleClickListener(bubble -> addDrawView());
        // Dropping the bubble in the trash clears the preference, so restoreToolButtons will not
        // bring it back.
        brushButton.setOnBubbleRemoveListener(bubble -> {
            AppManager.getInstance().getStorage().putBooleanPref("SHOW_BRUSH", false);
        });
        brushButton.scheduleFade();
    }

    /**
     * Adds a full-screen, centred drawing window and hides the brush bubble while drawing is
     * active.
     */
    private void addDrawView() {
        drawView = new DrawViewContainer(context);
        drawView.setWindowContainer(this);
        drawView.setLayoutParams(createCountDownParams(ViewGroup.LayoutParams.MATCH_PARENT));
        drawView.setVisibility(View.GONE);
        addViewToWindow(drawView);
        drawView.setVisibility(View.VISIBLE);
        brushButton.setVisibility(View.GONE);
    }

    private MainButton captureButton;

    /**
     * Skips creation if the capture bubble is already attached. It sits at the left edge at mid
     * height; a click is forwarded as if the menu's capture item had been tapped, with no image
     * view.
     */
    private void addCaptureButton() {
        if (captureButton != null && views.contains(captureButton)) {
            return;
        }
        captureButton = addToolButton(R.drawable.ic_status_capture, 0, screenHeight / 2);
        captureButton.setOnBubbleRemoveListener(bubble -> {
            AppManager.getInstance().getStorage().putBooleanPref("SHOW_CAPTURE", false);
        });
        captureButton.setOnBubbleClickListener(bubble -> {
            suspendListener.onItemClick(null, R.drawable.ic_home_capture);
        });
        captureButton.scheduleFade();
    }

    /**
     * Re-adds the tool bubbles whose preferences are on. The camera goes through setCameraEnabled
     * with isSetting true, so a missing camera permission opens the permission screen instead of
     * clearing the preference.
     */
    private void restoreToolButtons() {
        AppPreferences storage = AppManager.getInstance().getStorage();
        if (storage.getBooleanPref("SHOW_CAPTURE")) {
            addCaptureButton();
        }
        if (storage.getBooleanPref("SHOW_CAMERA")) {
            setCameraEnabled(true, true);
        }
        if (storage.getBooleanPref("SHOW_BRUSH")) {
            addBrushButton();
        }
    }

    /**
     * Trash target, kept hidden until onBubbleMoved shows it during a drag.
     */
    private void addOverlayView() {
        overlayView = new BubbleTrashView(getContext());
        overlayView.setWindowManager(windowManager);
        overlayView.setLayoutParams(createOverlayParams());
        overlayView.setVisibility(View.GONE);
        addViewToWindow(overlayView);
    }

    /**
     * Full screen and not focusable, so key input keeps going to the app underneath.
     */
    private WindowManager.LayoutParams createOverlayParams() {
        return new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, overlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);
    }

    private Context getContext() {
        return context;
    }

    /**
     * On API 26 and later, overlay windows must use TYPE_APPLICATION_OVERLAY; older releases use
     * TYPE_PHONE.
     */
    private static int overlayWindowType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return WindowManager.LayoutParams.TYPE_PHONE;
    }

    /**
     * The first child is the trash target whose bounds drive the hit test and the snapping.
     */
    private View getOverlayChildView() {
        return overlayView.getChildAt(0);
    }

    private void scheduleHide() {
        // Posts hideRunnable, so the menu closes 3 * 1000 = 3000 ms after it opens unless
        // closeMenu cancels it first.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Each call posts another copy. closeMenu's removeCallbacks drops every pending copy of
        // hideRunnable at once.
        handler.postDelayed(hideRunnable, 3 * 1000);
    }

    public boolean isCountingDown() {
        return isCountingDown;
    }

    /**
     * Only FabButtonLayout windows are affected; the menu, countdown and trash windows keep their
     * visibility. The drawing layer is then removed, and addDrawView builds it again on the next
     * brush click.
     */
    public void showAllViews() {
        for (View view : views) {
            // Nothing is re-shown during a countdown. The camera bubble is handled by its own
            // resumePreview call instead of a visibility change.
            if (view instanceof FabButtonLayout && !isCountingDown) {
                if (view instanceof CameraFab) {
                    ((CameraFab) view).resumePreview();
                } else {
                    view.setVisibility(View.VISIBLE);
                    ((FabButtonLayout) view).scheduleFade();
                }
            }
        }
        if (drawView != null && views.contains(drawView)) {
            removeViewFromWindow(drawView);
        }
    }

    /**
     * Re-shows the brush bubble only if it is attached and overlay permission is still held.
     */
    public void showBrushButton() {
        if (canDrawOverlays(context) && containsView(brushButton)) {
            brushButton.setVisibility(View.VISIBLE);
            brushButton.scheduleFade();
        }
    }

    ShowSettingDialog settingsDialog;

    /**
     * The dialog is reused. If it is already showing it is dismissed first, so it comes back with
     * a fresh listener and the current camera state. setContext drops it so it is rebuilt with the
     * new context.
     */
    public void showSettingsDialog() {
        if (!canDrawOverlays(context)) {
            ToastUtils.showShort(context.getString(R.string.error_cant_draw));
            return;
        }
        if (settingsDialog == null) {
            settingsDialog = new ShowSettingDialog(context);
        } else if (settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }
        settingsDialog.setListener(new ShowSettingDialog.ShowSettingListener() {
            @Override
            public void onTouchChanged(boolean isTouchOn) {
                try {
                    // Writing this system setting can throw; the exception is printed and the
                    // toggle otherwise has no effect.
                    setShowTouches(isTouchOn);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onBrushChanged(boolean isBrushOn) {
                if (isBrushOn) {
                    addBrushButton();
                } else {
                    removeViewFromWindow(brushButton);
                }
            }

            @Override
            public void onCaptureChanged(boolean isCaptureOn) {
                if (isCaptureOn) {
                    addCaptureButton();
                } else {
                    removeViewFromWindow(captureButton);
                }
            }

            @Override
            public void onCameraChanged(boolean isCameraOn) {
                setCameraEnabled(isCameraOn, true);
            }

            @Override
            public void onWatermarkChanged(boolean isWaterMarkOn) {
                onWatermarkToggled(isWaterMarkOn);
            }
        });
        // The camera switch reflects whether the camera bubble is on screen now, not the stored
        // preference.
        settingsDialog.setCameraOn(cameraFab != null && cameraFab.isOnScreen());
        settingsDialog.show();
    }

    /**
     * The flags are set before the permission check, so state stays correct even without windows.
     * showBrush false keeps the brush bubble hidden if a drawing layer is attached. The countdown
     * window is removed, and the menu switches to the recording icons, anchored at the main
     * button's current position.
     */
    public void startRecording() {
        isRecording = true;
        isCountingDown = false;

        if (!canDrawOverlays(context)) return;
        showRecordingViews(false);
        hideCountDown();

        suspendLayout.resetButtons(recordingIconIds, mainButton.getViewParams().x,
                mainButton.getViewParams().y);
        mainButton.setBackgroundResourceBg(R.drawable.ic_home_timer);
        mainButton.setText("00:00");
    }

    /**
     * The UI changes run in a main-looper post. isRecording is cleared only when that post runs,
     * so until then onBubbleMoved still treats the main button as recording.
     */
    public void stopRecording() {
        isCountingDown = false;
        if (!canDrawOverlays(context)) return;
        postOnMain(() -> {
            isRecording = false;
            mainButton.setTextColor(Color.WHITE);
            mainButton.setText("");
            mainButton.setBackgroundResourceBg(R.drawable.ic_home_logo);

            suspendLayout.closeMenu(false);
            suspendLayout.resetButtons(homeIconIds, mainButton.getViewParams().x,
                    mainButton.getViewParams().y);
        });
    }

    /**
     * Removes every attached window directly, without notifyRemoved, then dismisses the settings
     * dialog and cancels any pending auto-close.
     */
    public void release() {
        if (views != null) {
            for (View v : views) {
                if (windowManager != null) {
                    windowManager.removeView(v);
                }
            }
            views.clear();
        }
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
            settingsDialog.setListener(null);
        }
        if (handler != null) {
            handler.removeCallbacks(hideRunnable);
        }
    }

    /**
     * The accepted area is the trash target grown by half its size on every side. With the target
     * at left 400 and width 200, x may range from 300 to 700, so a 162 px wide bubble must have x
     * between 300 and 538. The vertical test works the same way. Always false while the overlay is
     * hidden.
     */
    private boolean isInsideOverlay(FabButtonLayout view) {
        // trả về true nếu view đc thả nằm gọn trong vùng magnetic
        if (overlayView.getVisibility() == View.VISIBLE) {
            // get pos of overlay
            View child = getOverlayChildView();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int overlayLeft = child.getLeft();
            int overlayRight = child.getLeft() + width + width / 2;
            int overlayTop = child.getTop();
            int overlayBot = child.getTop() + height + height / 2;

            int vWidth = view.getMeasuredWidth();
            int vHeight = view.getMeasuredHeight();
            int vx = view.getViewParams().x;
            int vy = view.getViewParams().y;
            return vx >= overlayLeft - width / 2
                    && vx + vWidth <= overlayRight
                    && vy >= overlayTop - height / 2
                    && vy + vHeight <= overlayBot;
        }
        return false;
    }

    /**
     * Drops the settings dialog so it is rebuilt from the new context; the preview dialog is kept.
     */
    public void setContext(Context context) {
        this.context = context;
        settingsDialog = null;
    }

    /**
     * notifyRemoved runs even when the view is not attached. A null view or a detached view skips
     * the window removal. Failures from removeView are printed, not thrown.
     */
    public void removeViewFromWindow(View view) {
        try {
            if (view instanceof FabButtonLayout) {
                ((FabButtonLayout) view).notifyRemoved();
            }
            if (views.contains(view)) {
                views.remove(view);
                windowManager.removeView(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SuspendButtonLayout.OnSuspendListener getSuspendListener() {
        return suspendListener;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    /**
     * The list entry is added only after addView returns, so views holds only windows the manager
     * accepted.
     */
    private void addViewToWindow(View view) {
        new Handler(Looper.getMainLooper()).post(() -> {
            windowManager.addView(view, view.getLayoutParams());
            views.add(view);
        });
    }

    public void updateViewLayout(View view) {
        windowManager.updateViewLayout(view, view.getLayoutParams());
    }

    /**
     * The menu gets a full-screen tool window and a listener that forwards both callbacks to the
     * outer listener when one is set. It starts hidden, and attachLayout then positions and opens
     * it.
     */
    private void addSuspendLayout(int[] iconLists) {
        suspendLayout = new SuspendButtonLayout(context, iconLists);
        suspendLayout.setLayoutParams(createToolParams(0, 0));
        suspendLayout.setOnSuspendListener(new SuspendButtonLayout.OnSuspendListener() {
            @Override
            public void onStatusChanged(int status) {
                if (suspendListener != null) {
                    suspendListener.onStatusChanged(status);
                }
            }

            @Override
            public void onItemClick(ImageView imageView, int action) {
                if (suspendListener != null) {
                    suspendListener.onItemClick(imageView, action);
                }
            }
        });
        suspendLayout.setVisibility(View.GONE);
        attachLayout(suspendLayout);
    }

    /**
     * Centres the bubble on the target. For example, a target at left 400 with width 200 gives cx
     * = 500, and a 162 px bubble gets x = 500 − 81 = 419.
     */
    private void centerOnOverlay(FabButtonLayout view) {
        // căn view ngay vào giữa vòng tròn
        View child = getOverlayChildView();
        int cx = child.getLeft() + child.getMeasuredWidth() / 2;
        int cy = child.getTop() + child.getMeasuredHeight() / 2;
        int newX = cx - view.getMeasuredWidth() / 2;
        int newY = cy - view.getMeasuredHeight() / 2;
        view.getViewParams().x = newX;
        view.getViewParams().y = newY;
        windowManager.updateViewLayout(view, view.getViewParams());
        if (!hasShownHint) {
            AppManager.getInstance().vibrateDefault();
            hasShownHint = true;
        }
    }

    /**
     * Removes the bubble if it is released inside the trash area, then always hides the trash
     * target.
     */
    public void onBubbleDropped(FabButtonLayout view) {
        // tắt overlay khi view được thả khỏi container
        if (overlayView != null) {
            if (isInsideOverlay(view)) {
                // xóa view khỏi window
                removeViewFromWindow(view);
            }
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * The brush bubble stays hidden while a drawing layer is attached; that layer's drawing is
     * shown instead, and showBrush also makes the layer window visible. The camera preview is
     * resumed only if its bubble is not already shown. Other bubbles are shown and start their
     * fade timer.
     */
    public void showRecordingViews(boolean showBrush) {
        if (isPaused) return;
        for (View view : views) {
            if (view instanceof FabButtonLayout) {
                if (view.equals(brushButton)) {
                    if (drawView != null && views.contains(drawView)) {
                        if (showBrush) {
                            drawView.setVisibility(View.VISIBLE);
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.GONE);
                        }
                        drawView.setDrawVisibility(View.VISIBLE);
                        continue;
                    }
                    view.setVisibility(View.VISIBLE);
                    ((FabButtonLayout) view).scheduleFade();

                } else if (view instanceof CameraFab) {
                    if (!view.isShown()) {
                        view.setVisibility(View.VISIBLE);
                        ((CameraFab) view).resumePreview();
                    }
                } else {
                    view.setVisibility(View.VISIBLE);
                    ((FabButtonLayout) view).scheduleFade();
                }
            }
        }
    }


    /**
     * True only when a drawing layer exists, is attached and is on screen.
     */
    public boolean isDrawViewShown() {
        return drawView != null && views.contains(drawView) && drawView.isShown();
    }


    /**
     * Once attached, the menu moves to the main button's starting spot, opens, and schedules its
     * own close 3 s later. On creation it therefore shows briefly and then folds away.
     */
    private void attachLayout(SuspendButtonLayout view) {
        new Handler(Looper.getMainLooper()).post(() -> {
            windowManager.addView(view, view.getLayoutParams());
            views.add(view);
            view.moveAll(screenWidth - DeviceUtils.dpToPixels(context, 50), screenHeight / 2);
            view.updateSide(false, screenWidth - DeviceUtils.dpToPixels(context, 50));
            view.openMenu();
            scheduleHide();
        });
    }

    /**
     * The early return needs the bubble attached and overlay permission held. The preference is
     * set before the window exists. The bubble is a 100 dp square at the top-left, is not pulled
     * to the screen edge, and clears the preference when dropped in the trash.
     */
    public void addCameraFab() {
        if (cameraFab != null && views.contains(cameraFab) && canDrawOverlays(context)) {
            return;
        }
        AppManager.getInstance().getStorage().putBooleanPref("SHOW_CAMERA", true);
        WindowManager.LayoutParams layoutParams = createBubbleParams(0, 0);
        layoutParams.width = DeviceUtils.dpToPixels(context, 100);
        layoutParams.height = DeviceUtils.dpToPixels(context, 100);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        cameraFab = new CameraFab(context);
        cameraFab.setWindowContainer(this);
        cameraFab.setWindowManager(windowManager);
        cameraFab.setLayoutParams(layoutParams);
        cameraFab.setShouldStickToWall(false);
        cameraFab.setOnBubbleRemoveListener(bubble -> {
            AppManager.getInstance().getStorage().putBooleanPref("SHOW_CAMERA", false);
        });
        addViewToWindow(cameraFab);
    }

    /**
     * Only gates showRecordingViews; it does not change the menu icons.
     */
    public void setPaused(boolean paused) {
        isPaused = paused;
    }


    /**
     * The two branches differ only in window type. The full-screen window may extend past the
     * screen edges and gets notified of touches outside it.
     */
    private WindowManager.LayoutParams createToolParams(int x, int y) {
        WindowManager.LayoutParams windowParams;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            windowParams.x = x;
            windowParams.y = y;
            windowParams.gravity = Gravity.LEFT | Gravity.TOP;
            windowParams.format = PixelFormat.TRANSLUCENT;
        } else {
            windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            windowParams.x = x;
            windowParams.y = y;
            windowParams.gravity = Gravity.LEFT | Gravity.TOP;
            windowParams.format = PixelFormat.TRANSLUCENT;
        }
        return windowParams;
    }


    /**
     * True when at least one window is attached, including the trash overlay.
     */
    public boolean hasViews() {
        return views != null && views.size() > 0;
    }

    /**
     * Writes 1 or 0 to the system "show_touches" setting; any exception from the write reaches the
     * caller.
     */
    public void setShowTouches(boolean showTouches) throws Exception {
        if (showTouches) {
            Settings.System.putInt(context.getContentResolver(), "show_touches", 1);
        } else {
            Settings.System.putInt(context.getContentResolver(), "show_touches", 0);
        }
    }

    private TextView countDownView;

    /**
     * removeViewFromWindow ignores null, so this is harmless when no countdown exists. Clearing
     * the field makes the next setCountDown inflate a new label.
     */
    public void hideCountDown() {
        removeViewFromWindow(countDownView);
        countDownView = null;
    }

    /**
     * Square, centred, non-focusable window. It is used with WRAP_CONTENT for the countdown label
     * and MATCH_PARENT for the drawing layer.
     */
    private WindowManager.LayoutParams createCountDownParams(int size) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size,
                size, overlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        return params;
    }


    private void postOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Builds a small bubble that snaps to the nearest wall when released. An id of 0 keeps the
     * bubble's default image.
     */
    private MainButton addToolButton(int id, int x, int y) {
        WindowManager.LayoutParams layoutParams = createBubbleParams(x, y);
        MainButton toolButton = new MainButton(getContext(), true);
        toolButton.setTag("tool_btn_tag");
        toolButton.setWindowManager(windowManager);
        toolButton.setLayoutParams(layoutParams);
        toolButton.setWindowContainer(this);
        if (id != 0) {
            toolButton.setImgResource(id);
        }
        toolButton.setShouldStickToWall(true);
        addViewToWindow(toolButton);
        return toolButton;
    }

    public void hideSuspendLayout() {
        closeMenu(true);
    }

    private PreviewDialog previewDialog;

    /**
     * Closes the preview and hides the bubbles and the menu. With hideAll false the camera bubble
     * and the drawing layer are shown instead.
     */
    public void hideViews(boolean hideAll) {
        // The preview is closed before the bubbles are hidden.
        if (previewDialog != null) {
            previewDialog.dismiss();
        }
        if (drawView != null && views.contains(drawView)) {
            drawView.setDrawVisibility(View.GONE);
        }
        for (View view : views) {
            if (view instanceof CameraFab) {
                if (hideAll) {
                    view.setVisibility(View.GONE);
                    ((CameraFab) view).suspendPreview();
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            } else if (view instanceof DrawViewContainer) {
                if (hideAll) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
                ((DrawViewContainer) view).setDrawVisibility(View.GONE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before API 23, overlay permission is granted at install time, so only newer releases check
     * it at runtime.
     */
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || android.provider.Settings.canDrawOverlays(context);
    }

    /**
     * Each non-zero tick shows the number. A zero value shows the label, then starts recording,
     * which removes it. A 3, 2, 1, 0 sequence inflates the label once and reuses it for 3, 2 and
     * 1.
     */
    public void setCountDown(Long secondsLeft) {
        isCountingDown = secondsLeft != 0;
        if (!canDrawOverlays(context)) return;
        if (countDownView == null) {
            countDownView = (TextView) LayoutInflater.from(context).inflate(R.layout.layout_count_down, null);
            WindowManager.LayoutParams params = createCountDownParams(ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            countDownView.setLayoutParams(params);
            addViewToWindow(countDownView);
        }
        countDownView.setVisibility(View.VISIBLE);
        if (secondsLeft == 0) {
            startRecording();
        } else {
            countDownView.setText(secondsLeft + "");
        }
    }

    /**
     * Square bubbleSize window at x and y from the top-left. The TRANSPARENT format passed to the
     * constructor is replaced by TRANSLUCENT.
     */
    private WindowManager.LayoutParams createBubbleParams(int x, int y) {
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(bubbleSize,
                bubbleSize, overlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;
        windowParams.x = x;
        windowParams.y = y;
        windowParams.format = PixelFormat.TRANSLUCENT;
        return windowParams;
    }

    /**
     * While recording, dragging the main button keeps the trash hidden. Any other drag shows it
     * and either snaps the bubble to the centre with magnetism, or clears the hint flag when the
     * bubble is outside.
     */
    public void onBubbleMoved(FabButtonLayout view, int x, int y) {
        if (overlayView != null) {
            if (isRecording && view.getTag().equals("main_btn_tag")) {
                overlayView.setVisibility(View.GONE);
                return;
            }
            overlayView.setVisibility(View.VISIBLE);
            if (isInsideOverlay(view)) {
                overlayView.showMagnetism();
                centerOnOverlay(view);
            } else {
                hasShownHint = false;
                overlayView.hideMagnetism();
            }
        }
    }

    /**
     * Built lazily with an overlay window type so it can appear over other apps. Its dismiss
     * listener clears the field, so the next call builds a new dialog. If one is already showing,
     * the new file is not shown.
     */
    public void showPreview(String action, File file) {
        if (previewDialog == null) {
            previewDialog = new PreviewDialog(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                previewDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                previewDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            previewDialog.addDismissListener((dialog) -> {
                Log.e("PreviewDialog", "setOnDismissListener");
                previewDialog = null;
            });
        }
        if (previewDialog != null && !previewDialog.isShowing()) {
            previewDialog.show();
            previewDialog.showFile(file, action);
        }
    }

    public void onWatermarkToggled(boolean isWatermark) {
    }


    /**
     * Enabling when the bubble is already attached does nothing. Without camera permission, a
     * settings request opens PermissionActivity as a new task, which a non-activity context
     * requires; any other request clears the preference. Disabling releases an attached bubble and
     * always drops the reference.
     */
    public void setCameraEnabled(boolean selected, boolean isSetting) {
        if (selected && !views.contains(cameraFab)) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                addCameraFab();
            } else {
                if (isSetting) {
                    Intent grandPermissionIntent = new Intent(context, PermissionActivity.class);
                    grandPermissionIntent.setAction("com.obralix.screen.recorder.GRAND.PERMISSION");
                    grandPermissionIntent.putExtra("com.obralix.screen.recorder.GRAND.PERMISSION", Manifest.permission.CAMERA);
                    grandPermissionIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(grandPermissionIntent);
                } else {
                    AppManager.getInstance().getStorage().putBooleanPref("SHOW_CAMERA", false);
                }
            }
        } else if (!selected) {
            if (cameraFab != null && views.contains(cameraFab)) {
                cameraFab.onBubbleReleased();
            }
            cameraFab = null;
        }
    }

    /**
     * Cancels the pending auto-close before folding the menu, so a timer left over from an earlier
     * open cannot close it again later. The main button then starts its fade.
     */
    public void closeMenu(boolean animate) {
        if (suspendLayout == null) return;
        handler.removeCallbacks(hideRunnable);
        suspendLayout.closeMenu(animate);
        mainButton.scheduleFade();
    }

    public boolean containsView(View view) {
        return views.contains(view);
    }

    /**
     * Returns null before the menu has been created.
     */
    public ImageView getSuspendIcon(int resId) {
        if (suspendLayout != null) {
            return suspendLayout.getButtonView(resId);
        }
        return null;
    }

    /**
     * Text updates run on the main looper. Once time exceeds 3600 the text shrinks to 8 sp, and
     * this method never restores the size. With visible false the text turns transparent, so the
     * button's layout stays the same.
     */
    public void updateTimeText(long time, boolean visible) {
        if (!canDrawOverlays(context)) return;
        Log.d("WindowContainer", "updateTimeText : " + time);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mainButton != null) {
                    if (visible) {
                        mainButton.setTextColor(Color.WHITE);
                        if (time > 3600) {
                            mainButton.setTimeTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                        }
                        mainButton.setText(TimeUtils.formatDuration(time));
                    } else {
                        mainButton.setTextColor(Color.TRANSPARENT);
                    }
                }
            }
        });
    }

    /**
     * Shrinks the square so it stays on screen, using the full screen height rather than the
     * static one without the status bar. With width 1080, x = 900 and size 300, size becomes 180;
     * the vertical check can shrink it further. Position, gravity and format are copied, and the
     * flags are reset to not focusable.
     */
    public void resizeCamera(CameraFab cameraFab, int size, boolean isOriginal) {
        int screenWidth = DeviceUtils.getScreenWidth(context);
        int screenHeight = DeviceUtils.getScreenHeight(context);
        WindowManager.LayoutParams params = cameraFab.getViewParams();
        if (params.x + size > screenWidth) {
            size = screenWidth - params.x;
        }
        if (params.y + size > screenHeight) {
            size = screenHeight - params.y;
        }
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(size,
                size, overlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);
        layoutParams.gravity = params.gravity;
        layoutParams.x = params.x;
        layoutParams.y = params.y;
        layoutParams.format = params.format;
        cameraFab.setLayoutParams(layoutParams);
        updateViewLayout(cameraFab);
    }
}
