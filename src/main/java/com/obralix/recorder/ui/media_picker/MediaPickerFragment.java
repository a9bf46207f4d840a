/*
 * Runs a media picker screen whose mode comes from the fragment arguments read in onCreateView,
 * where the adapter is built. Type 1 gives a three-column grid with multi-select and a done
 * button; other types give a list where adding a sound finishes at once. Every onResume clears the
 * list and, once storage read permission is granted, reloads it through a MediaLoaderTask. Items
 * arrive one by one in onMediaLoaded and are sorted in onLoadFinished. selectedItems is passed to
 * the MediaPickerListener before the screen pops itself off the back stack.
 */
package com.obralix.recorder.ui.media_picker;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.ToastUtils;
import com.obralix.recorder.base.BaseFragment;
import com.obralix.recorder.base.BasePresenter;
import com.obralix.recorder.base.BaseView;
import com.obralix.recorder.common.IntentKeys;
import com.obralix.screen.recorder.R;

import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;
import java.util.Collections;

public class MediaPickerFragment extends BaseFragment
        implements MediaAdapter.MediaSelectListener, MediaLoaderTask.MediaLoadListener, BaseView {
    /**
     * Receives the final selection; set through the chaining setListener and may be null.
     */
    MediaPickerListener listener;
    /**
     * Overwritten in onCreateView from the MEDIA_PICKER_TYPE argument that newInstance stores.
     */
    int mediaType = 1;
    @BindView(R.id.iv_back)
    View vBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.iv_done)
    View vDone;
    @BindView(R.id.rv_media_picker)
    RecyclerView rvMedia;
    @BindView(R.id.tv_quantity)
    TextView tvQuantitySelect;
    @BindView(R.id.tv_empty_text)
    View viewEmpty;

    private MediaAdapter adapter;
    /**
     * The same list the adapter shows, so adding here and notifying the adapter is how rows
     * appear.
     */
    private ArrayList<MediaObj> allItems;
    /**
     * Holds picks across reloads; onMediaLoaded swaps in the newly loaded object with the same
     * path.
     */
    private ArrayList<MediaObj> selectedItems;

    RxPermissions permissions;

    private MediaLoaderTask loader;

    /**
     * Needs the views already bound, since it sets the title and hides done for sounds; creates
     * both lists and the adapter anew.
     */
    private void setupRecyclerView() {
        if (mediaType == 1) {
            tvTitle.setText(R.string.select_image_video);
        } else {
            tvTitle.setText(R.string.select_sound);
            vDone.setVisibility(View.GONE);
        }

        rvMedia.setNestedScrollingEnabled(true);

        allItems = new ArrayList<>();
        selectedItems = new ArrayList<>();

        adapter = new MediaAdapter(getActivity(), allItems, mediaType);
        adapter.setSelectListener(this);
        rvMedia.setAdapter(adapter);

        if (mediaType == 1) {
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
            rvMedia.setLayoutManager(layoutManager);
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            rvMedia.setLayoutManager(layoutManager);
        }
    }

    /**
     * Out-of-range positions are ignored, and any exception thrown by notifyItemInserted is swallowed.
     */
    private void refreshItem(int position) {
        if (position >= 0 && position < allItems.size()) {
            try {
                adapter.notifyItemInserted(position);
            } catch (Exception ex) {
            }
        }
    }

    public static MediaPickerFragment newInstance(int mediaType) {
        Bundle args = new Bundle();
        args.putInt(IntentKeys.MEDIA_PICKER_TYPE, mediaType);
        MediaPickerFragment fragment = new MediaPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    /**
     * The listener is detached before cancelling, so a task already running cannot call back into
     * this fragment; cancel(true) may interrupt its worker thread.
     */
    public void cancelLoader() {
        if (loader != null) {
            loader.setListener(null);
            loader.cancel(true);
            loader = null;
        }
    }

    @SuppressLint("CheckResult")
    public void checkPermissionAndLoad() {
        if (permissions.isGranted("android.permission.READ_EXTERNAL_STORAGE")) {
            loadMedia();
        } else {
            permissions.request(new String[]{"android.permission.READ_EXTERNAL_STORAGE"})
                    .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(granted -> {
                        if (granted) loadMedia();
                        else
                            ToastUtils.showShort(context.getString(R.string.read_storage_permission_are_denied));
                    });
        }
    }

    public void loadMedia() {
        // Cancelling first leaves one loader feeding allItems, so a reload never mixes items from
        // two tasks.
        cancelLoader();

        loader = new MediaLoaderTask(getActivity(), mediaType);
        loader.setListener(this);
        // The thread pool executor runs this load alongside other AsyncTasks instead of queueing
        // it behind them.
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public MediaPickerFragment setListener(MediaPickerListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onItemClick(MediaObj item) {
        // Example in the grid: tapping an unpicked item adds it, shows done and sets the count to
        // 1; tapping it again removes it, and with none left both views are hidden.
        // notifyDataSetChanged redraws every selection mark.
        if (mediaType == 1) {
            if (item.isSelected()) {
                selectedItems.remove(item);
                item.setSelected(false);
            } else {
                selectedItems.add(item);
                item.setSelected(true);
            }
            vDone.setVisibility(selectedItems.isEmpty() ? View.GONE : View.VISIBLE);
            tvQuantitySelect.setVisibility(selectedItems.isEmpty() ? View.GONE : View.VISIBLE);
            tvQuantitySelect.setText(getString(R.string.selected_count) + " " + selectedItems.size());
            adapter.notifyDataSetChanged();
        } else {
            // In sound mode only one pick is kept and the screen finishes at once.
            selectedItems.clear();
            selectedItems.add(item);
            selectMediaDone();
        }
    }

    /**
     * Each item is appended and only its new last row is refreshed. Sorting waits for
     * onLoadFinished. A reload brings new objects: one picked before, matched by path, takes its
     * old object's place in selectedItems and is shown picked.
     */
    @Override
    public void onMediaLoaded(MediaObj item) {
        allItems.add(item);
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.get(i).getPath().equals(item.getPath())) {
                item.setSelected(true);
                selectedItems.set(i, item);
            }
        }

        try {
            refreshItem(allItems.size() - 1);
        } catch (Exception e) {
        }
    }


    @Override
    public void onUnsupportedItem(MediaObj item) {
        ToastUtils.showShort(context.getString(R.string.not_support_this_audio_file));
    }

    @Override
    public void onMediaSourceError(MediaObj item) {
        ToastUtils.showShort(context.getString(R.string.media_source_error));
    }

    /**
     * Stops the loader and detaches this fragment from the adapter so neither calls back after
     * destroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelLoader();
        adapter.setSelectListener(null);
    }

    @OnClick(R.id.iv_back)
    public void onBack() {
        // Closes the picker by popping the activity's fragment back stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onPause() {
        // Releasing on pause stops any sound preview; the next sound bind builds a new player.
        super.onPause();
        if (adapter != null) {
            adapter.releasePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume; selectedItems is kept, and onMediaLoaded marks
        // earlier picks again by path.
        allItems.clear();
        adapter.notifyDataSetChanged();

        checkPermissionAndLoad();
    }

    @OnClick(R.id.iv_done)
    public void selectMediaDone() {
        // The listener gets the selectedItems list itself, not a copy.
        if (listener != null)
            listener.onMediaSelected(selectedItems);

        onBack();
    }

    @Override
    public void onLoadFinished() {
        // Sorting uses MediaObj's own ordering; since positions move, the whole list is notified.
        Collections.sort(allItems);
        adapter.notifyDataSetChanged();

        // The empty view takes the list's place when nothing was found.
        if (allItems != null && allItems.size() > 0) {
            viewEmpty.setVisibility(View.GONE);
            rvMedia.setVisibility(View.VISIBLE);
        } else {
            rvMedia.setVisibility(View.GONE);
            viewEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_media_picker, container, false);
        ButterKnife.bind(this, v);

        // requireArguments throws when the fragment has no arguments; a missing key reads as 0,
        // which takes the non-grid branches.
        mediaType = requireArguments().getInt(IntentKeys.MEDIA_PICKER_TYPE);

        // Created here so it exists before onResume runs checkPermissionAndLoad.
        permissions = new RxPermissions(this);

        setupRecyclerView();
        return v;
    }
}
