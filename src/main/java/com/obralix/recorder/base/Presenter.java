package com.obralix.recorder.base;

/**
 * Contract a screen's presenter fulfils for a view of type V.
 */
public interface Presenter<V extends MvpView> {
    /**
     * Will be called when the view has been destroyed. Typically this method is invoked from
     * the activity's or fragment's destroy callback.
     */
    void detachView();
}
