package com.obralix.recorder.ui.main;

import android.graphics.Bitmap;

import com.obralix.recorder.data.local.db.MyDatabase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;

/** What every main-screen test class sets up before and clears after each test. */
public abstract class MainScreenSetup {

    @Before
    public void allowOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        // the app's crash handler ends the process (System.exit): a crash on a background thread is printed instead
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
        // the native graphics set up their JNI class table on first use: do it on the test thread,
        // before Glide's threads decode thumbnails (a first use there aborts the JVM)
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        try {
            File png = File.createTempFile("warm", ".png");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            try (java.io.FileInputStream in = new java.io.FileInputStream(png)) {
                android.graphics.BitmapFactory.decodeFileDescriptor(in.getFD());
            }
            png.delete();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // static state that outlives a test: ButterKnife's click gate reopens on a main-loop turn a finished test may not run
        try {
            java.lang.reflect.Field gate = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
            gate.setAccessible(true);
            gate.set(null, true);
            // FileProvider keeps the roots it read first; every test has a new external storage dir
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The database singleton outlives a test while each test gets new app files: drop it after each. */
    @After
    public void closeDatabase() throws ReflectiveOperationException {
        java.lang.reflect.Field field = MyDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        // not closed: background work of the test may still hold it
        field.set(null, null);
    }
}
