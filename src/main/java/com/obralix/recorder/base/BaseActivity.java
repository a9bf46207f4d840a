/*
 * Base activity for the recorder's screens: it applies the saved locale, attaches a presenter made
 * by the subclass, and owns the message and loading dialogs that the view callbacks show and hide.
 * Subclasses that return true from shouldBindService are bound to MyService in onStart. The
 * floating controls are hidden on resume and shown again on pause unless keepServiceAlive was set.
 * On resume the overlay permission is checked, and screens other than Splash and DialogActivity
 * are sent back to Splash without it. EventBus registration spans onStart to onDestroy, and
 * onDestroy releases the binding, dialogs and presenter before the superclass runs.
 */
package com.obralix.recorder.base;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import com.obralix.recorder.BuildFlags;
import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.model.NamedBundle;
import com.obralix.recorder.lifecycle.LifecycleEvent;
import com.obralix.recorder.lifecycle.LifecycleObserver;
import com.obralix.recorder.service.MyService;
import com.obralix.recorder.ui.dialogactivity.DialogActivity;
import com.obralix.recorder.ui.main.Splash;
import com.obralix.recorder.ui.ui.float_view.WindowContainer;
import com.obralix.recorder.util.DeviceUtils;
import com.obralix.recorder.ads.AdCache;
import com.obralix.recorder.ads.BannerAd;
import com.obralix.recorder.ads.NativeAd;
import com.obralix.lib.LocaleHelper;
import com.obralix.screen.recorder.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import lib.util.AppLogger;

public abstract class BaseActivity<P extends Presenter> extends AppCompatActivity implements BaseView {
    protected Context activityContext;
    protected P presenter;

    private MyService service;
    /**
     * Set only by the connection callbacks; onDestroy unbinds only while it is true, so an
     * activity that never bound does not call unbindService.
     */
    private boolean serviceBound = false;

    /**
     * Created when the activity is constructed, so posted runnables run on the main thread; both
     * overlay runnables are posted through it.
     */
    private Handler handler = new Handler();
    private Dialog dialog;
    private MaterialDialog messageDialog;
    private MaterialDialog loadingDialog;
    private LifecycleObserver lifecycleListener;
    /**
     * When true, pausing leaves the floating controls hidden; onResume resets it to false, so
     * setKeepServiceAlive must be called again before each pause it should affect.
     */
    private boolean keepServiceAlive;
    /** Keeps track of the last clicked time */
    private long lastClickTime = 0;

    /**
     * Completing the bind hides the floating controls at once, matching what onResume asks for; a
     * disconnect only clears the flag and keeps the old service reference.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to MyService, cast the IBinder and get the MyService instance
            MyService.LocalBinder binder = (MyService.LocalBinder) service;
            BaseActivity.this.service = binder.getService();
            serviceBound = true;
            if (BaseActivity.this.service != null) {
                BaseActivity.this.service.hideFloatControls();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    protected abstract BasePresenter createPresenter();

    public Context getActivityContext() {
        return this;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied to the incoming context before it becomes the base context, so
        // resources resolved through this activity use it; onCreate applies it again to the
        // activity itself.
        LocaleHelper.applyLocale(newBase);
        super.attachBaseContext(newBase);
    }

    /** Override in child class if you need bindService */
    public boolean shouldBindService() {
        return false;
    }

    /**
     * Container for the banner loaded on each resume with overlay permission; returning null skips
     * the banner.
     */
    protected abstract ViewGroup getBannerContainer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.applyLocale(this);

        activityContext = this;
        overrideSlideAnimation();

        // The message dialog must exist before any showMessage call, since showMessage uses it
        // without a null check.
        initMessageDialog();
        initPresenter();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding and the ON_START notice are skipped for activities that do not ask for the
        // service.
        if (shouldBindService()) {
            bindToService();
            notifyLifecycle(LifecycleEvent.ON_START);
        }

        // onStart runs again after every stop, and EventBus throws when an already registered
        // subscriber registers again; the exception is swallowed so the first registration, kept
        // until onDestroy, stays in force.
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.e(getClass().getSimpleName(), "" + WindowContainer.canDrawOverlays(this));
        // With permission, the keep-alive flag is cleared before syncService so the floating
        // controls are hidden, then the banner is loaded.
        if (WindowContainer.canDrawOverlays(this)) {
            keepServiceAlive = false;
            syncService(true);
            loadBanner(getBannerContainer());
            notifyLifecycle(LifecycleEvent.ON_RESUME);
        } else if (!(this instanceof Splash) && !(this instanceof DialogActivity)) {
            goToSplash();
            if (handler != null) {
                handler.removeCallbacks(overlayChangeRunnable);
                handler.postDelayed(overlayChangeRunnable, 1500);
            }
            return;
        }
        // When AppManager reports it is running, its stopRunning is called and this activity is
        // replaced by Splash.
        if (AppManager.getInstance().isRunning()) {
            AppManager.getInstance().stopRunning();
            goToSplash();
        }
    }

    public void goToSplash() {
        Intent intent = new Intent(this, Splash.class);
        // These flags clear the whole task, so Splash becomes its only activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The intent is first sent through a PendingIntent; if that one was canceled it is started
        // directly. Either way this activity finishes.
        try {
            PendingIntent.getActivity(this, 123, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            startActivity(intent);
        }
        finish();
    }

    /**
     * Asks MyService, through startService, to try the overlay; posted only by postTryOverlay. The
     * null check skips the request before onCreate has set activityContext.
     */
    private Runnable tryOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            if (activityContext != null) {
                Intent intent = new Intent(activityContext, MyService.class);
                intent.setAction("com.obralix.screen.recorder.ACION_TRY_OVERLAY");
                startService(intent);
            }
        }
    };

    /**
     * Sends MyService the overlay-change action; posted 1500 ms after onResume finds the overlay
     * permission missing.
     */
    private Runnable overlayChangeRunnable = new Runnable() {
        @Override
        public void run() {
            if (activityContext != null) {
                Intent intent = new Intent(activityContext, MyService.class);
                intent.setAction("com.obralix.screen.recorder.OVERLAY_CHANGE");
                startService(intent);
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Shows the floating controls again when the screen leaves the foreground, unless
        // setKeepServiceAlive(true) was called since the last resume.
        syncService(false);
        notifyLifecycle(LifecycleEvent.ON_PAUSE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        notifyLifecycle(LifecycleEvent.ON_STOP);
    }

    /**
     * Does nothing when the dialog is missing or already hidden, so the lifecycle and showMessage
     * can call it at any point.
     */
    public void dismissMessage() {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
    }

    @Override
    public void hideMessage() {
        dismissMessage();
    }

    @Override
    protected void onDestroy() {
        // Any exception from EventBus is ignored so the rest of teardown still runs.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        // Dialogs are dismissed before their references are dropped, so no window stays attached
        // to the finished activity.
        hideLoading();
        dismissMessage();
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.cancel();
            }
            dialog = null;
        }
        messageDialog = null;
        loadingDialog = null;

        // The presenter is detached before super.onDestroy, so the presenter's view reference is
        // cleared while this activity is still valid.
        if (presenter != null) {
            presenter.detachView();
        }

        notifyLifecycle(LifecycleEvent.ON_DESTROY);
        super.onDestroy();
    }

    // Slides the new activity in from the right while the old one fades out.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void overrideSlideAnimation() {
        overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_fade_out);
    }

    public void showMessage(String content) {
        dismissMessage();
        // A null or blank message only closes any shown message; otherwise the single dialog built
        // in onCreate is reused with the new text.
        if (content == null || content.trim().isEmpty()) {
            return;
        }
        messageDialog.setContent(content);
        messageDialog.show();
    }

    protected void postTryOverlay(long delayMillis) {
        if (handler == null) handler = new Handler();
        // Removing first keeps at most one try-overlay request pending; a delay of zero or less
        // posts it for the next pass of the message loop.
        handler.removeCallbacks(tryOverlayRunnable);
        if (delayMillis > 0)
            handler.postDelayed(tryOverlayRunnable, delayMillis);
        else
            handler.post(tryOverlayRunnable);
    }

    @Override
    public void showLoading(String message) {
        // Any earlier loading dialog is hidden first, so at most one is visible; a failure while
        // building is logged and no new dialog appears.
        hideLoading();
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.content(message);
            // progress(true, 0) asks for an indeterminate spinner rather than a bar with a
            // maximum.
            builder.progress(true, 0);
            loadingDialog = builder.show();
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    @Override
    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Builds the dialog used by showMessage.
     */
    private void initMessageDialog() {
        messageDialog = DeviceUtils.buildOkDialog(this);
    }

    protected void bindToService() {
        Intent intent = new Intent(this, MyService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    protected boolean isServiceRunning() {
        // Scans running services for one whose class name matches MyService; Integer.MAX_VALUE
        // leaves the list size uncapped.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MyService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public boolean isClickAllowed() {
        // Clicks less than 300 ms after the last allowed one are refused, and a refused click does
        // not move the window: with clicks at 1000, 1200 and 1350 ms, only 1000 and 1350 pass.
        final long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < 300) return false;
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // On a touch down outside the focused text field's global visible rectangle, focus is
            // cleared and the keyboard hidden before the event is dispatched.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                if (v instanceof EditText) {
                    Rect outRect = new Rect();
                    v.getGlobalVisibleRect(outRect);

                    if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        v.clearFocus();
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), /* flags */ 0);
                    }
                }
            }

            // The event is still dispatched normally after the keyboard is hidden; if anything
            // throws, it is printed and the event reported as not handled.
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Delivered on the main thread; the close-app event finishes every activity registered at that
     * moment, and other names are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNamedEvent(NamedBundle namedBundle) {
        switch (namedBundle.getName()) {
            case "com.obralix.screen.recorder.close.app":
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * The subclass's presenter is attached to this activity and then cast unchecked to P; a
     * failure is logged and a null result is skipped, leaving presenter null either way, which
     * onDestroy tolerates.
     */
    private void initPresenter() {
        try {
            BasePresenter p = createPresenter();
            if (p != null) {
                p.attachView(this);
                presenter = (P) p;
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    public void setKeepServiceAlive(boolean keepServiceAlive) {
        this.keepServiceAlive = keepServiceAlive;
    }

    /**
     * true hides the floating controls; false shows them unless keep-alive is set; without a
     * connected service nothing happens.
     */
    public void updateServiceState(boolean resumeState) {
        if (service != null) {
            if (resumeState) {
                service.hideFloatControls();
            } else if (!keepServiceAlive) {
                service.showFloatControls();
            }
        }
    }

    private void notifyLifecycle(LifecycleEvent event) {
        if(lifecycleListener != null) {
            lifecycleListener.onEvent(event);
            throw null;
        }
    }

    public void showPromotionView(View v) {
        // Under BuildFlags.IS_DEBUG the view is disabled, dimmed and handed to the shared native
        // ad in AdCache, created on first use; otherwise it is hidden.
        if (BuildFlags.IS_DEBUG) {
            v.setEnabled(false);
            v.setAlpha(0.5f);
            if (AdCache.nativeAd == null) {
                AdCache.nativeAd = new NativeAd();
            }
            AdCache.nativeAd.load(getApplicationContext(), v);

        } else {
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    private void loadBanner(ViewGroup bannerContainer) {
        // The banner object lives in AdCache, so one instance serves every activity.
        if (BuildFlags.IS_DEBUG && bannerContainer != null) {
            if (AdCache.activityBanner == null) {
                AdCache.activityBanner = new BannerAd();
            }
            AdCache.activityBanner.show(getApplicationContext(), bannerContainer);
        }
    }

    /**
     * Destroys the shared native ad but keeps the AdCache reference, so the next showPromotionView
     * loads into that same object.
     */
    public void clearPromotionView() {
        if (AdCache.nativeAd != null) {
            AdCache.nativeAd.destroy();
        }
    }

    protected void syncService(boolean resumeState) {
        // Both a connected service and shouldBindService are needed before the floating controls
        // change.
        if (service != null) {
            if (shouldBindService()) {
                updateServiceState(resumeState);
            }
        }
    }
}
