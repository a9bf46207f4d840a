/*
 * Finds the tool row's icon and label views by id in the item view and stores them in the
 * ViewHolder's fields. ButterKnife.bind in the ViewHolder constructor reaches this class through
 * its name.
 */
package com.obralix.recorder.ui.edit_video.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obralix.screen.recorder.R;

public class AdapterTool$ViewHolder_ViewBinding implements Unbinder {
  private AdapterTool.ViewHolder target;

  public AdapterTool$ViewHolder_ViewBinding(AdapterTool.ViewHolder target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.iv_icon_tool, "field 'imageView'", ImageView.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.tv_name_tool, "field 'textView'", TextView.class);
  }

  @Override
  public void unbind() {
    AdapterTool.ViewHolder target = this.target;
    // A second unbind finds the target already cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.textView = null;
  }
}
