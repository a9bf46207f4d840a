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
 * Stands for the device's screen-capture consent dialog ("Start recording or casting?", the system UI's
 * MediaProjectionPermissionActivity) under Robolectric. The framework's MediaProjectionManager.getMediaProjection
 * (resultCode, data) only wants RESULT_OK and an IMediaProjection binder under EXTRA_MEDIA_PROJECTION; here that
 * binder is a local one whose start()/stop() run the projection's callbacks as the system service would.
 */
public final class ScreenCaptureConsent {
    public static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";

    private ScreenCaptureConsent() {}

    /** The data Intent the consent dialog returns with RESULT_OK. */
    public static Intent resultData() {
        Binder binder = new Binder();
        IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return binder;
                        case "start": callback[0] = (IMediaProjectionCallback) args[0]; return null;
                        case "stop": if (callback[0] != null) callback[0].onStop(); return null;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "canProjectVideo": case "isValid": return true;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "HostMediaProjection";
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? false : type == int.class ? 0 : type == long.class ? 0L : null;
                    }
                });
        binder.attachInterface(impl, IMediaProjection.class.getName());
        Intent data = new Intent();
        data.putExtra(EXTRA_MEDIA_PROJECTION, (IBinder) binder);
        return data;
    }

    /**
     * Answers the activity's pending createScreenCaptureIntent() request as the user would ("Start now" when
     * grant, "Cancel" otherwise). Returns false if no such request is pending.
     */
    public static boolean answer(Activity activity, boolean grant) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
        if (request == null || request.intent.getComponent() == null
                || !request.intent.getComponent().getClassName().endsWith("MediaProjectionPermissionActivity")) {
            return false;
        }
        shadow.getNextStartedActivityForResult();
        shadow.receiveResult(request.intent, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, grant ? resultData() : null);
        return true;
    }
}
