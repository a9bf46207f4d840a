package com.obralix.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.display.VirtualDisplayConfig;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands for the device's screen mirroring (the MediaProjection service and SurfaceFlinger) under Robolectric.
 * createVirtualDisplay runs the real framework code (Robolectric's display manager adds the display); when the
 * display's surface belongs to an ImageReader, one frame of the screen as the user sees it (every window, see
 * {@link #screenshot}) is drawn into it one vsync later on the main looper, so the reader's listener fires with
 * real pixels. A MediaRecorder surface gets nothing: the recorder stand-in makes its own video.
 * Needs NATIVE graphics and {@link HostImageReader}.
 */
@Implements(MediaProjection.class)
public class MirroringMediaProjection {
    @RealObject private MediaProjection realObject;

    @Implementation(minSdk = 34)
    protected VirtualDisplay createVirtualDisplay(VirtualDisplayConfig.Builder builder, VirtualDisplay.Callback callback,
            Handler handler) {
        VirtualDisplay vd = reflector(Reflector.class, realObject).createVirtualDisplay(builder, callback, handler);
        if (vd != null && HostImageReader.feedFromVirtualDisplay(builder.build().getSurface())) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> pushFrame(vd), 16);
        }
        return vd;
    }

    /**
     * Robolectric answers "enabled" for change 269849258 (MEDIA_PROJECTION_REQUIRES_CALLBACK) whatever the
     * targetSdk; a device enables it only for apps targeting 34 (U) or higher.
     */
    @Implementation(minSdk = 34)
    protected boolean shouldMediaProjectionRequireCallback() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 34;
    }

    /**
     * Draws the screen, scaled to the display size, into the display's ImageReader surface. lockHardwareCanvas
     * both fills the native ImageReader buffer and fires onImageAvailable (lockCanvas leaves the buffer empty).
     */
    private static void pushFrame(VirtualDisplay vd) {
        if (ReflectionHelpers.getField(vd, "mToken") == null) return; // released meanwhile
        Surface surface = vd.getSurface();
        if (surface == null || !surface.isValid()) return;
        Point size = new Point();
        vd.getDisplay().getRealSize(size);
        Bitmap screen = screenshot();
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawBitmap(screen, null, new Rect(0, 0, size.x, size.y), new Paint(Paint.FILTER_BITMAP_FLAG));
        surface.unlockCanvasAndPost(canvas);
    }

    /**
     * The default display as the user sees it: every window root drawn at its place, application windows first,
     * then sub-windows, then system windows (TYPE_APPLICATION_OVERLAY), with the dim behind dialogs.
     * (Robolectric's UiAutomation.takeScreenshot fails on Java 17 when only one window is shown.)
     */
    public static Bitmap screenshot() {
        Point size = new Point();
        Display display = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY);
        display.getRealSize(size);
        Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        List<View> views = new ArrayList<>(ReflectionHelpers.<List<View>>getField(global, "mViews"));
        List<WindowManager.LayoutParams> params =
                new ArrayList<>(ReflectionHelpers.<List<WindowManager.LayoutParams>>getField(global, "mParams"));
        Integer[] order = new Integer[views.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        Arrays.sort(order, Comparator.comparingInt(i -> params.get(i).type / 1000)); // stable
        Rect screen = new Rect(0, 0, size.x, size.y), at = new Rect();
        for (int i : order) {
            View view = views.get(i);
            WindowManager.LayoutParams lp = params.get(i);
            if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) continue;
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
            }
            // place the window as the window manager would (Robolectric leaves dialogs at the top)
            Gravity.apply(lp.gravity == 0 ? Gravity.TOP | Gravity.START : lp.gravity, view.getWidth(), view.getHeight(),
                    screen, lp.x, lp.y, at, view.getLayoutDirection());
            canvas.save();
            canvas.translate(at.left, at.top);
            view.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    @ForType(MediaProjection.class)
    interface Reflector {
        @Direct
        VirtualDisplay createVirtualDisplay(VirtualDisplayConfig.Builder builder, VirtualDisplay.Callback callback,
                Handler handler);
    }
}
