/*
 * Binds DialogShowTouchGui's title, three GIF views and back icon from an inflated layout, sending
 * back taps to closeFrm. unbind clears them and throws if called twice.
 */
package com.obralix.recorder.ui.ui.dailog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obralix.screen.recorder.R;

public class DialogShowTouchGui_ViewBinding implements Unbinder {
  private DialogShowTouchGui target;

  private View backView;

  public DialogShowTouchGui_ViewBinding(final DialogShowTouchGui target, View source) {
    this.target = target;

    View view;
    target.textView = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'textView'", TextView.class);
    target.mGifOne = Utils.findRequiredViewAsType(source, R.id.gif_one, "field 'mGifOne'", ImageView.class);
    target.mGifTwo = Utils.findRequiredViewAsType(source, R.id.gif_two, "field 'mGifTwo'", ImageView.class);
    target.mGifThree = Utils.findRequiredViewAsType(source, R.id.gif_three, "field 'mGifThree'", ImageView.class);
    // Kept in backView so unbind can remove its listener.
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'closeFrm'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeFrm();
      }
    });
  }

  @Override
  public void unbind() {
    DialogShowTouchGui target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textView = null;
    target.mGifOne = null;
    target.mGifTwo = null;
    target.mGifThree = null;

    // Removing the listener stops a late tap from calling closeFrm on a target whose fields are
    // now null.
    backView.setOnClickListener(null);
    backView = null;
  }
}
