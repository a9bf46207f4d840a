package com.obralix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.IBinder;

import java.lang.reflect.Proxy;

import org.robolectric.shadows.ShadowActivity;

/**
 * Host stand-in (test class path only) for the system's "Start recording or casting?" dialog. No shadow needed: the framework's
 * MediaProjectionManager.getMediaProjection(resultCode, data) only wants RESULT_OK and an IBinder extra
 * EXTRA_MEDIA_PROJECTION that IMediaProjection.Stub.asInterface() accepts. A local Binder with an attached
 * IMediaProjection (a dynamic proxy, so it fits every SDK's method set) is enough.
 */
public final class ScreenCaptureConsent {
    public static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";

    private ScreenCaptureConsent() {}

    /** The data Intent the consent activity returns with RESULT_OK. */
    public static Intent resultData() {
        Binder binder = new Binder();
        IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "asBinder": return binder;
                        case "start": callback[0] = (IMediaProjectionCallback) args[0]; return null;
                        case "stop": if (callback[0] != null) callback[0].onStop(); return null;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "canProjectVideo": case "isValid": return true;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "HostMediaProjection";
                        default:
                            Class<?> r = m.getReturnType();
                            return r == boolean.class ? false : r == int.class ? 0 : r == long.class ? 0L : null;
                    }
                });
        binder.attachInterface(impl, IMediaProjection.class.getName());
        Intent data = new Intent();
        data.putExtra(EXTRA_MEDIA_PROJECTION, (IBinder) binder);
        return data;
    }

    /** Answers the activity's pending createScreenCaptureIntent() request. Returns false if there is none. */
    public static boolean answer(Activity activity, boolean grant) {
        ShadowActivity sa = shadowOf(activity);
        ShadowActivity.IntentForResult r = sa.peekNextStartedActivityForResult();
        if (r == null || r.intent.getComponent() == null
                || !r.intent.getComponent().getClassName().endsWith("MediaProjectionPermissionActivity")) {
            return false;
        }
        sa.getNextStartedActivityForResult();
        sa.receiveResult(r.intent, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, grant ? resultData() : null);
        return true;
    }
}
