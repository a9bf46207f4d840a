/*
 * Finishes as soon as it is created, closing itself and the activities directly below it in the
 * current task that share its affinity.
 */
package com.obralix.recorder.ui.recordactivity;

import android.os.Bundle;

import com.obralix.recorder.core.base.BaseActivity;

public class ProxyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAffinity();
    }
}
