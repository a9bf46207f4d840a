/*
 * Empty marker type bounding the view parameter of presenters.
 */
package com.obralix.recorder.base;

public interface MvpView {
}
