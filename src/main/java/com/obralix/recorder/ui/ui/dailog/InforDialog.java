/*
 * Dialog subclass whose message view, cancel and OK text views and one plain view are filled by
 * annotation binding; its click handler is empty.
 */
package com.obralix.recorder.ui.ui.dailog;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.obralix.screen.recorder.R;

public class InforDialog extends Dialog implements View.OnClickListener{
    @BindView(R.id.fakeview)
    View fakeView;

    @BindView(R.id.btn_cancel)
    TextView mBtnCancel;

    @BindView(R.id.btn_ok)
    TextView mBtnOk;

    @BindView(R.id.message)
    TextView message;

    protected InforDialog() {
        super(null);
    }

    // Clicks are not handled here.
    @Override
    public void onClick(View view) {
    }
}
