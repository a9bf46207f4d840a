/*
 * Declares the exit-request and detach hooks MainActivity calls on its presenter.
 */
package com.obralix.recorder.ui.main;

import com.obralix.recorder.base.Presenter;

public interface MainPresenter<V extends MainView> extends Presenter<V> {

    void onExitRequested();

    void onDetach();

}
