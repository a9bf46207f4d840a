/*
 * Binds the fragment's view fields for ButterKnife: the constructor finds each view in source by
 * its id, casts it to the field's type and assigns it, and unbind later nulls those fields.
 */
package com.obralix.recorder.ui.tab_images;

import android.view.View;
import android.view.ViewStub;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obralix.screen.recorder.R;

public class ImagesFragment_ViewBinding implements Unbinder {
    private ImagesFragment target;

    public ImagesFragment_ViewBinding(ImagesFragment target, View source) {
        this.target = target;

        // findRequiredView* fails when the id is missing from the layout, naming the field in the
        // message.
        target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swRefresh, "field 'mRefreshLayout'", SwipeRefreshLayout.class);
        target.mRvImage = Utils.findRequiredViewAsType(source, R.id.rvMedia, "field 'mRvImage'", RecyclerView.class);
        target.mStubBottomActionSelected = Utils.findRequiredViewAsType(source, R.id.vsBottomAction, "field 'mStubBottomActionSelected'", ViewStub.class);
        target.mStubTopActionSelected = Utils.findRequiredViewAsType(source, R.id.vsTopAction, "field 'mStubTopActionSelected'", ViewStub.class);
        target.mStubDataEmpty = Utils.findRequiredViewAsType(source, R.id.vsDataEmpty, "field 'mStubDataEmpty'", ViewStub.class);
        target.mViewStatusRecord = Utils.findRequiredView(source, R.id.holder_show_status_video, "field 'mViewStatusRecord'");
    }

    @Override
    public void unbind() {
        ImagesFragment target = this.target;
        // A second unbind throws, because target is nulled on the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRefreshLayout = null;
        target.mRvImage = null;
        target.mStubBottomActionSelected = null;
        target.mStubTopActionSelected = null;
        target.mStubDataEmpty = null;
        target.mViewStatusRecord = null;
    }
}
