package com.obralix.recorder.base;

import android.content.Context;
import android.os.Handler;

/**
 * Holds the view from attachView until detachView; getView returns null afterwards.
 */
public abstract class BasePresenter<V extends MvpView> implements Presenter<V> {
    private V view;
    public Handler handler = new Handler();
    protected Context context;

    public BasePresenter(Context context) {
        this.context = context;
    }

    public void attachView(V v) {
        this.view = v;
    }

    public V getView() {
        return view;
    }

    /**
     * Override from {@link Presenter#detachView()}.
     * If you need actions on detach use super.detachView() method. Like this:
     * <pre>
     * &#064;Override
     * public void detachView() {
     * // code before calling super
     * super.detachView();
     * // code after calling super
     * }
     * </pre>
     */
    @Override
    public void detachView() {
        // Pending callbacks are dropped so none reach a detached view. Handler becomes null, so
        // posting afterwards needs a null check.
        view = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null  ;
        }
    }

}
