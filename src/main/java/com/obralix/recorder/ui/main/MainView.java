/*
 * View contract for MainActivity: the ad callbacks plus confirmExit.
 */
package com.obralix.recorder.ui.main;

import com.obralix.recorder.base.BaseView;
import com.obralix.recorder.ads.AdsController;

public interface MainView extends BaseView, AdsController.AdsCallback {

    void confirmExit();

}
