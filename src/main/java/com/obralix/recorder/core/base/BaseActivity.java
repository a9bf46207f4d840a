package com.obralix.recorder.core.base;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obralix.lib.LocaleHelper;

/**
 * Light base for the transparent helper screens (consent, permission): the chosen language and an
 * active flag, without the overlay redirect and service binding of the app's main screens.
 */
public class BaseActivity extends AppCompatActivity {
    private boolean active;

    @Override
    protected void attachBaseContext(Context newBase) {
        LocaleHelper.applyLocale(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.applyLocale(this);
        setActiveState(true);
    }

    public boolean isStatusBarHidden() {
        return false;
    }

    public boolean isSwipeBackEnabled() {
        return false;
    }

    public void setActiveState(boolean active) {
        this.active = active;
    }
}
