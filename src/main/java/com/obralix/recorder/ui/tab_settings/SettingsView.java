/*
 * Settings screen view contract; it adds nothing to MvpView.
 */
package com.obralix.recorder.ui.tab_settings;

import com.obralix.recorder.base.MvpView;

public interface SettingsView extends MvpView {
}
