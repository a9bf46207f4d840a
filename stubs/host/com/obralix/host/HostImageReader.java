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
 * Stands for the device's ImageReader buffer queue (host stand-in, test class path only).
 * Fix for Robolectric 4.18.1's NATIVE ImageReader: its nativeImageSetup() never answers "no buffer", so
 * acquireNextImage() returns stale/empty images and acquireLatestImage() loops forever. This subclass counts
 * frames (each onImageAvailable event = one frame) and answers ACQUIRE_NO_BUFS when none is pending.
 * Only readers whose Surface went to a virtual display are gated; Robolectric's own HardwareRenderer screenshot
 * readers (no onImageAvailable events) keep the stock behaviour.
 */
@Implements(value = ImageReader.class, minSdk = 28, isInAndroidSdk = false,
        shadowPicker = HostImageReader.Picker.class, callNativeMethodsByDefault = true)
public class HostImageReader extends ShadowNativeImageReader {
    private static final int ACQUIRE_NO_BUFS = 1;
    private static final Map<Surface, WeakReference<HostImageReader>> SURFACES =
            Collections.synchronizedMap(new WeakHashMap<>());
    private final AtomicInteger pending = new AtomicInteger();
    private volatile boolean fedByDisplay; // only these readers are gated (Robolectric's own screenshot readers are not)
    @RealObject private ImageReader reader;

    /** Called by the virtual-display stand-in; true if the surface belongs to an ImageReader. */
    public static boolean feedFromVirtualDisplay(Surface s) {
        WeakReference<HostImageReader> ref = s == null ? null : SURFACES.get(s);
        HostImageReader r = ref == null ? null : ref.get();
        if (r != null) r.fedByDisplay = true;
        return r != null;
    }

    @Override @Implementation
    protected Surface getSurface() {
        Surface s = super.getSurface();
        if (s != null) SURFACES.put(s, new WeakReference<>(this));
        return s;
    }

    @Implementation
    protected static void postEventFromNative(Object selfRef) {
        @SuppressWarnings("unchecked")
        ImageReader r = ((WeakReference<ImageReader>) selfRef).get();
        if (r != null) ((HostImageReader) Shadow.extract(r)).pending.incrementAndGet();
        reflector(Reflector.class).postEventFromNative(selfRef);
    }

    // On SDK 35 ShadowNativeImageReader's own native shadows stop at maxSdk 34: the real AOSP natives run.
    @Override @Implementation(minSdk = 35)
    protected int nativeImageSetup(Image image) {
        if (fedByDisplay) {
            if (pending.get() <= 0) return ACQUIRE_NO_BUFS;
            pending.decrementAndGet();
        }
        // the real (AOSP) native, as Robolectric binds it when no shadow method exists
        return ReflectionHelpers.callInstanceMethod(reader, "$$robo$$nativeImageSetup$nativeBinding",
                ReflectionHelpers.ClassParameter.from(Image.class, image));
    }

    @ForType(ImageReader.class)
    interface Reflector {
        @Static @Direct
        void postEventFromNative(Object selfRef);
    }

    /** NATIVE graphics -> this class; LEGACY -> Robolectric's ShadowImageReader (no pixels, no planes). */
    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() { super(ShadowImageReader.class, HostImageReader.class); }
    }
}
