/*
 * Decides what an exit request does. RateManager.storeInfoAndLaunch is tried first, and a true
 * result starts overlayChecker through scheduleOverlayCheck. Otherwise the stored exit-dialog flag
 * chooses between calling confirmExit on the view and finishing the activity directly. The context
 * is cast to Activity, so it must be the activity that created the presenter.
 */
package com.obralix.recorder.ui.main;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.obralix.lib.RateManager;
import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.base.BasePresenter;
import com.obralix.screen.recorder.R;

public class MainPresenterImpl<V extends MainView> extends BasePresenter<V> implements MainPresenter<V> {

    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private final Handler handler = new Handler();

    MainPresenterImpl(Context context) {
        super(context);
    }

    @Override
    public void onExitRequested() {
        String email = "contact@app.example";
        boolean rated = RateManager.storeInfoAndLaunch(context, 1, email,
                context.getString(R.string.app_name));
        if (rated)
            scheduleOverlayCheck();
        else {
            if (AppManager.getInstance().getStorage().isExitDialogEnabled()) {
                if (getView() != null) {
                    getView().confirmExit();
                }
            } else {
                ((Activity) context).finish();
            }
        }
    }

    // Polls every 100 ms until the rate flow reports it was shown, then resets its flags
    private Runnable overlayChecker = new Runnable() {
        @Override
        public void run() {
            if (RateManager.getShowRate()) {
                handler.removeCallbacks(overlayChecker);
                // The activity finishes only when canShowRate also holds; both flags are reset
                // either way, so the next exit request starts clean.
                if (RateManager.canShowRate()) {
                    ((Activity) context).finish();
                }
                RateManager.setShowRate(false);
                RateManager.setReadyToShow(false);
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };
    /**
     * The Handler was created without a looper argument, so the checker runs on the thread that
     * built the presenter.
     */
    private void scheduleOverlayCheck() {
        handler.postDelayed(overlayChecker, 100);
    }

    @Override
    public void detachView() {
        super.detachView();
        // clear disposes held subscriptions but leaves the container usable if the presenter adds
        // more later.
        disposables.clear();
    }

    @Override
    public void onDetach() {

    }

}
