package lib.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Small collection, service and file helpers.
 */
public class ListUtils {

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * True when a service of the given class runs in this app's process list.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A file:// Uri of the path, as the media scanner takes it.
     */
    public static Uri getUri(Context context, String path) {
        return Uri.fromFile(new File(path));
    }
}
