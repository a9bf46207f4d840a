package com.obralix.host;

import android.os.StatFs;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Stands for the device's storage statistics (host stand-in, test class path only).
 * Robolectric's ShadowStatFs answers 0 bytes for every path nobody registered, so the app would always see
 * "storage full". This shadow answers unregistered paths from the host file system that holds them;
 * sizes registered with ShadowStatFs.registerStats still win.
 */
@Implements(StatFs.class)
public class HostStatFs extends ShadowStatFs {
    private File file;

    @Override @Implementation
    protected void __constructor__(String path) {
        super.__constructor__(path);
        file = new File(path);
    }

    @Override @Implementation
    protected void restat(String path) {
        super.restat(path);
        file = new File(path);
    }

    @Override @Implementation
    protected long getAvailableBytes() {
        return super.getTotalBytes() > 0 ? super.getAvailableBytes() : file.getUsableSpace();
    }

    @Override @Implementation
    protected long getFreeBytes() {
        return super.getTotalBytes() > 0 ? super.getFreeBytes() : file.getFreeSpace();
    }

    @Override @Implementation
    protected long getTotalBytes() {
        return super.getTotalBytes() > 0 ? super.getTotalBytes() : file.getTotalSpace();
    }
}
