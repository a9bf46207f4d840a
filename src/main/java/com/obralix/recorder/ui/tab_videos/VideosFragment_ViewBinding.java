/*
 * Copies each view that the fragment marks with BindView from the inflated root into its field,
 * and clears those fields again on unbind.
 */
package com.obralix.recorder.ui.tab_videos;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obralix.screen.recorder.R;

/**
 * Holds the fragment only until unbind; a null reference marks the bindings as already cleared.
 */
public class VideosFragment_ViewBinding implements Unbinder {
  private VideosFragment fragment;

  public VideosFragment_ViewBinding(VideosFragment fragment, View source) {
    this.fragment = fragment;

    // Each lookup throws an exception naming the field when its id is missing from the layout or
    // the view has a different type, so a layout change fails at bind time rather than later.
    fragment.mRefreshLayout =
            Utils.findRequiredViewAsType(source, R.id.swRefresh, "field 'mRefreshLayout'",
            SwipeRefreshLayout.class);
    fragment.mRvVideo = Utils.findRequiredViewAsType(source, R.id.rvMedia, "field 'mRvVideo'",
        RecyclerView.class);
    fragment.mStubBottomActionSelected =
        Utils.findRequiredViewAsType(source, R.id.vsBottomAction, "field 'mStubBottomActionSelected'",
                ViewStub.class);
    fragment.mStubTopActionSelected =
        Utils.findRequiredViewAsType(source, R.id.vsTopAction, "field 'mStubTopActionSelected'",
                ViewStub.class);
    fragment.mViewStatusRecord = Utils.findRequiredView(source, R.id.holder_show_status_video, "field 'mViewStatusRecord'");
    fragment.mTvStorageMemory =
            Utils.findRequiredViewAsType(source, R.id.tv_storage_memory, "field 'mTvStorageMemory'", TextView.class);
    fragment.mStubDataEmpty = Utils.findRequiredViewAsType(source, R.id.vsDataEmpty, "field 'mStubDataEmpty'", ViewStub.class);
  }

  /**
   * A second call throws; otherwise the fragment reference is dropped and every bound field is set
   * back to null.
   */
  @Override public void unbind() {
    VideosFragment target = this.fragment;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    this.fragment = null;

    target.mRefreshLayout = null;
    target.mRvVideo = null;
    target.mStubBottomActionSelected = null;
    target.mStubTopActionSelected = null;
    target.mViewStatusRecord = null;
    target.mTvStorageMemory = null;
    target.mStubDataEmpty = null;

  }
}
