/*
 * View contract for presenters: show or hide loading, hide messages.
 */
package com.obralix.recorder.base;

public interface BaseView extends MvpView {
    void showLoading(String message);
    void hideLoading();
    void hideMessage();
}
