/*
 * Wires MediaPickerFragment to its layout. Six views are looked up from source and put in the
 * fragment's fields, and the back and done views get debouncing click listeners that call onBack
 * and selectMediaDone. Those two views are also kept here so unbind can clear their listeners
 * after nulling the fragment's fields. unbind works once and throws on a second call.
 */
package com.obralix.recorder.ui.media_picker;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obralix.screen.recorder.R;

public class MediaPickerFragment_ViewBinding implements Unbinder {
  private MediaPickerFragment target;

  /**
   * Kept only so unbind can remove the listener from the back view.
   */
  private View backView;

  private View doneView;

  public MediaPickerFragment_ViewBinding(final MediaPickerFragment target, View source) {
    this.target = target;

    View view;
    // One lookup feeds both the vBack field and the onBack click; the description names both for
    // the error raised if the view is missing.
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'vBack' and method 'onBack'");
    target.vBack = view;
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBack();
      }
    });
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_done, "field 'vDone' and method 'selectMediaDone'");
    target.vDone = view;
    doneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectMediaDone();
      }
    });
    target.rvMedia = Utils.findRequiredViewAsType(source, R.id.rv_media_picker, "field 'rvMedia'", RecyclerView.class);
    target.tvQuantitySelect = Utils.findRequiredViewAsType(source, R.id.tv_quantity, "field 'tvQuantitySelect'", TextView.class);
    // viewEmpty is a plain View field, so no class check is made here.
    target.viewEmpty = Utils.findRequiredView(source, R.id.tv_empty_text, "field 'viewEmpty'");
  }

  @Override
  public void unbind() {
    MediaPickerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vBack = null;
    target.tvTitle = null;
    target.vDone = null;
    target.rvMedia = null;
    target.tvQuantitySelect = null;
    target.viewEmpty = null;

    // The listeners hold the fragment, so clearing them stops clicks from reaching it after
    // unbind.
    backView.setOnClickListener(null);
    backView = null;
    doneView.setOnClickListener(null);
    doneView = null;
  }
}
