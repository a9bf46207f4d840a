package com.obralix.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Stands for the device's ImageReader buffer queue under Robolectric (NATIVE graphics). A device answers
 * "no buffer" when no frame is pending; Robolectric 4.18.1's native ImageReader never does, so
 * acquireLatestImage() would loop forever. This shadow counts the frames posted (each onImageAvailable event is
 * one) and answers ACQUIRE_NO_BUFS when none is pending, for readers fed by a virtual display only (Robolectric's
 * own screenshot readers get no events and keep the stock behaviour).
 */
@Implements(value = ImageReader.class, minSdk = 28, isInAndroidSdk = false,
        shadowPicker = HostImageReader.Picker.class, callNativeMethodsByDefault = true)
public class HostImageReader extends ShadowNativeImageReader {
    private static final int ACQUIRE_NO_BUFS = 1;
    private static final Map<Surface, WeakReference<HostImageReader>> SURFACES =
            Collections.synchronizedMap(new WeakHashMap<>());
    private final AtomicInteger pending = new AtomicInteger();
    private volatile boolean fedByDisplay;
    @RealObject private ImageReader reader;

    /** Called when a virtual display gets this surface; true if it belongs to an ImageReader. */
    static boolean feedFromVirtualDisplay(Surface surface) {
        WeakReference<HostImageReader> ref = surface == null ? null : SURFACES.get(surface);
        HostImageReader hostReader = ref == null ? null : ref.get();
        if (hostReader != null) hostReader.fedByDisplay = true;
        return hostReader != null;
    }

    @Override @Implementation
    protected Surface getSurface() {
        Surface surface = super.getSurface();
        if (surface != null) SURFACES.put(surface, new WeakReference<>(this));
        return surface;
    }

    @Implementation
    protected static void postEventFromNative(Object selfRef) {
        @SuppressWarnings("unchecked")
        ImageReader imageReader = ((WeakReference<ImageReader>) selfRef).get();
        if (imageReader != null) ((HostImageReader) Shadow.extract(imageReader)).pending.incrementAndGet();
        reflector(Reflector.class).postEventFromNative(selfRef);
    }

    // On SDK 35 ShadowNativeImageReader's native shadows stop at maxSdk 34: the real natives are bound.
    @Override @Implementation(minSdk = 35)
    protected int nativeImageSetup(Image image) {
        if (fedByDisplay) {
            if (pending.get() <= 0) return ACQUIRE_NO_BUFS;
            pending.decrementAndGet();
        }
        return ReflectionHelpers.callInstanceMethod(reader, "$$robo$$nativeImageSetup$nativeBinding",
                ReflectionHelpers.ClassParameter.from(Image.class, image));
    }

    @ForType(ImageReader.class)
    interface Reflector {
        @Static @Direct
        void postEventFromNative(Object selfRef);
    }

    /** NATIVE graphics -> this class; LEGACY -> Robolectric's ShadowImageReader. */
    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() { super(ShadowImageReader.class, HostImageReader.class); }
    }
}
