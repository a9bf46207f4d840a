/*
 * Shows the device's images in a three-column grid and lets the user long-press into a
 * multi-select mode to share or delete them. Each resume or pull-to-refresh asks the presenter to
 * sync the image database with the files on disk; its callback posts loadData to the main looper,
 * and loadData observes the FileManager image list to refill the adapter, the empty view and the
 * selected count. Selection is held both in each MediaItem's selected flag and in the adapter's
 * selected map keyed by sequence, and setItemSelected keeps the two in step. The action bars come
 * from ViewStubs that are inflated the first time selection mode starts. actionAllowed blocks
 * repeated share and delete taps until a 500 ms timer or the delete dialog's answer clears it.
 */
package com.obralix.recorder.ui.tab_images;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.util.ToastUtils;
import com.obralix.recorder.BuildFlags;
import com.obralix.recorder.model2.MediaItem;
import com.obralix.recorder.model.TextHolder;
import com.obralix.recorder.model.viewmodel.FileManager;
import com.obralix.recorder.base.BaseFragment;
import com.obralix.recorder.base.BasePresenter;
import com.obralix.recorder.ui.tab_videos.VideoItemListener;
import com.obralix.recorder.util.ActivityLauncher;
import com.obralix.recorder.util.DeviceUtils;
import com.obralix.recorder.util.DialogUtils;
import com.obralix.recorder.util.ShareUtils;
import com.obralix.screen.recorder.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ImagesFragment extends BaseFragment<ImagesPresenter> implements ImagesView, VideoItemListener<MediaItem> {

    // region declare variables
    private FileManager viewModel;
    /**
     * Created in setupViews, which onCreateView calls; most methods below use it without a null
     * check, so they must run after the view is created.
     */
    private ImagesAdapter adapter;
    private View emptyDataView;
    /**
     * Both stay null until selection mode is first entered; setActionViewsVisible uses that to
     * decide whether the stubs still need inflating.
     */
    private View bottomActionView, topActionView;
    @BindView(R.id.swRefresh)
    SwipeRefreshLayout mRefreshLayout;

    @BindView(R.id.rvMedia)
    RecyclerView mRvImage;

    @BindView(R.id.vsBottomAction)
    ViewStub mStubBottomActionSelected;

    @BindView(R.id.vsTopAction)
    ViewStub mStubTopActionSelected;

    @BindView(R.id.vsDataEmpty)
    ViewStub mStubDataEmpty;

    @BindView(R.id.holder_show_status_video)
    View mViewStatusRecord;

    /**
     * Passed to ImagesAdapter at construction and walked by selectAll to mark or unmark each item.
     */
    private List<MediaItem> mediaItems = new ArrayList<>();

    private boolean actionAllowed = true;
    private Handler mainHandler;
    /**
     * Kept as a single instance so removeCallbacks can drop a pending post of it; several
     * schedules then collapse into one load.
     */
    private Runnable loadDataRunnable = () -> loadData();
    private Runnable resetActionRunnable = () -> actionAllowed = true;

    // endregion

    private CheckBox selectAllCheckBox;
    private TextView selectedCountText;
    private int selectedCount;
    /**
     * Set only while updateSelectedCount sets the checkbox from code, so the listener does not
     * turn that change into a selectAll call.
     */
    private boolean suppressCheckChange;

    @Override
    protected BasePresenter createPresenter() {
        return new ImagesPresenterImpl(getActivity());
    }

    @Override
    public void onReady() {
        // Only in debug builds and on tab index 1: an empty adapter gets the empty view with a
        // banner loaded into it, otherwise the empty view is hidden.
        if (BuildFlags.IS_DEBUG && getTabIndex() == 1) {
            if (adapter != null && adapter.getItems().size() == 0) {

                if (emptyDataView == null) emptyDataView = mStubDataEmpty.inflate();
                emptyDataView.setVisibility(View.VISIBLE);
                ViewGroup viewGroup = emptyDataView.findViewById(R.id.fr_empty_ads);
                loadBanner(viewGroup);
            } else {
                if (emptyDataView != null)
                    emptyDataView.setVisibility(View.GONE);
            }
        }
    }

    // region public methods
    public void cancelSelection() {
        if (adapter != null) {
            selectAll(false);
            adapter.setSelectionMode(0); // change selection mode to default
            setActionViewsVisible(true);
        }
    }

    /**
     * Before the adapter exists this reports 0, the default mode; 1 is selection mode.
     */
    public int getSelectionMode() {
        if (adapter != null) return adapter.getSelectionMode();
        return 0;
    }

    public void setupViews() {
        mViewStatusRecord.setVisibility(View.GONE);

        // The adapter is emptied first; the observer in loadData refills it and calls
        // hideRefreshing to stop the spinner.
        mRefreshLayout.setOnRefreshListener(() -> {
            adapter.clearItems();
            scheduleLoadData();
        });
        DeviceUtils.setupGridList(requireContext(), mRvImage, 3);
        adapter = new ImagesAdapter(mediaItems, this);
        mRvImage.setItemAnimator(null);
        mRvImage.setAdapter(adapter);

        presenter = new ImagesPresenterImpl(getActivity());
    }

    public void shareSelectedImages() {
        List<MediaItem> images = getSelectedItems();
        if (images.size() == 0) {
            ToastUtils.showShort(context.getString(R.string.you_have_not_selected_any_images));
            return;
        }
        ShareUtils.shareMediaItems(context, images);
    }

    public void hideRefreshing() {
        if (mRefreshLayout.isRefreshing())
            mRefreshLayout.setRefreshing(false);
    }

    /**
     * Each item is updated on its own, then a single full rebind and one count update, which also
     * syncs the select-all box.
     */
    public void selectAll(boolean isSelected) {
        for (MediaItem mediaItem : mediaItems) {
            setItemSelected(mediaItem, isSelected);
        }
        adapter.notifyDataSetChanged();
        updateSelectedCount(adapter.getSelectedItems().size());
    }

    public void showEmptyView(boolean isVisible) {
        if (isVisible) {
            if (emptyDataView == null)
                emptyDataView = mStubDataEmpty.inflate();
            TextView tvDataEmpty = emptyDataView.findViewById(R.id.tv_data_empty);
            tvDataEmpty.setText(R.string.you_dont_have_any_image);
            emptyDataView.setVisibility(View.VISIBLE);

        } else {
            if (emptyDataView != null)
                emptyDataView.setVisibility(View.GONE);
        }
        // Re-runs the debug banner check now that the empty state has changed.
        onReady();
    }

    /**
     * The flag is inverted relative to the bars: true returns to normal browsing and hides the
     * selection bars, false shows them. Before first inflation, true does nothing and false
     * inflates both stubs and wires their buttons. After that, setVisibility on an inflated
     * ViewStub applies to the view it inflated.
     */
    public void setActionViewsVisible(boolean visible) {
        if (bottomActionView == null && topActionView == null) {
            if (visible) {
                return;
            } else {
                bottomActionView = mStubBottomActionSelected.inflate();
                topActionView = mStubTopActionSelected.inflate();
                bottomActionView.findViewById(R.id.btnActionShare).setOnClickListener(view -> startShare());
                bottomActionView.findViewById(R.id.btnActionDelete).setOnClickListener(view -> deleteSelectedImages());
                bottomActionView.findViewById(R.id.btnActionCancel).setOnClickListener(view -> cancelSelection());

                selectAllCheckBox = topActionView.findViewById(R.id.cb_select_all);
                selectAllCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (suppressCheckChange) {
                        return;
                    }
                    selectAll(isChecked);
                });
                selectedCountText = topActionView.findViewById(R.id.tv_total_item);
                selectedCountText.setText(getString(R.string.selected_count) + " " + selectedCount);
            }
        } else {
            if (visible) {
                if (selectAllCheckBox != null) {
                    // Not under suppressCheckChange, so if the box was checked its listener also
                    // runs selectAll(false).
                    selectAllCheckBox.setChecked(false);
                }
                mStubBottomActionSelected.setVisibility(View.GONE);
                mStubTopActionSelected.setVisibility(View.GONE);
            } else {
                mStubBottomActionSelected.setVisibility(View.VISIBLE);
                mStubTopActionSelected.setVisibility(View.VISIBLE);
            }
        }
    }

    // region override fragment methods
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            EventBus.getDefault().unregister(this);
            // Cancels pending posts so neither loadData nor the flag reset runs after this point.
            // scheduleLoadData and startShare create a new handler when needed.
            if (mainHandler != null) {
                if (loadDataRunnable != null) {
                    mainHandler.removeCallbacks(loadDataRunnable);
                }
                if (resetActionRunnable != null) {
                    mainHandler.removeCallbacks(resetActionRunnable);
                }
                mainHandler = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume triggers a fresh disk-to-database sync followed by a reload.
        scheduleLoadData();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Paired with the unregister in onDestroy; any exception from registration is
            // swallowed.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media, container, false);
        // Binding must precede setupViews, which uses the bound views.
        ButterKnife.bind(this, view);
        setupViews();
        return view;
    }

    @Override
    public void onItemClick(int position, MediaItem item) {
        if (item == null || presenter == null) return;
        // In selection mode a tap toggles the item and refreshes only its row; otherwise it opens
        // the image.
        if (adapter.getSelectionMode() == 1) {
            setItemSelected(item, !item.isSelected());
            adapter.notifyItemChanged(position);
            updateSelectedCount(adapter.getSelectedItems().size());
        } else {
            ActivityLauncher.launchImageShowOrPending(getActivity(), item.getPath(), false);
        }
    }

    @Override
    public void onItemLongClick(int position, MediaItem item) {
        if (adapter == null) return;
        // Enters selection mode and shows the bars, then falls through to onItemClick so the
        // pressed item is selected right away.
        if (adapter.getSelectionMode() != 1) {
            adapter.setSelectionMode(1);  // change selection mode to select
            setActionViewsVisible(false);
        }
        onItemClick(position, item);
    }

    public void setItemSelected(MediaItem item, boolean isSelected) {
        // Does nothing while the adapter is empty. The map is keyed by sequence, so selecting the
        // same item twice leaves one entry.
        if (adapter.getItemCount() > 0) {
            if (isSelected) {
                item.setSelected(true);
                adapter.getSelectedItems().put(item.getSequence(), item);
            } else {
                item.setSelected(false);
                adapter.getSelectedItems().remove(item.getSequence());
            }
        }
    }

    @Override
    public void onItemMenuClick(int position, MediaItem item, View view) {
    }

    @Override
    public void onItemCheckChanged(MediaItem item, boolean isSelected) {
    }
    // endregion

    // region private methods

    private void deleteSelectedImages() {
        // The flag is cleared again on the empty-selection path and by both dialog buttons.
        if (!actionAllowed)
            return;
        actionAllowed = false;
        final List<MediaItem> images = getSelectedItems();
        if (images.size() == 0) {
            ToastUtils.showShort(context.getString(R.string.you_have_not_selected_any_images));
            actionAllowed = true;
            return;
        }
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.do_you_want_delete_images_selected), (dialogInterface, which) -> {
            if (presenter != null) {
                presenter.deleteImages(images);
                // The map is read before it is cleared on the next line, so this is still the
                // deleted set. With 5 items and all 5 deleted, selection mode ends; with 2 of 5
                // deleted, the count becomes 0 and the box stays unchecked.
                List<MediaItem> selectedItems = getSelectedItems();
                adapter.getSelectedItems().clear();
                if (adapter.getItems().size() == selectedItems.size()) {
                    clearSelection();
                } else {
                    updateSelectedCount(adapter.getSelectedItems().size());
                }
            }
            actionAllowed = true;
            ToastUtils.showShort(context.getString(R.string.delete_image_success));
            // Broadcasts a TextHolder on the default EventBus after the deletion.
            EventBus.getDefault().post(new TextHolder("com.obralix.screen.recorder.ACTION_UPDATE_MEM"));
        }, (dialogInterface, which) -> actionAllowed = true);
    }

    private void loadData() {
        if (viewModel == null) {
            // Fetched lazily and reused across later loads.
            viewModel = ViewModelProviders.of(this).get(FileManager.class);
        }
        viewModel.getImages().observe(this, images -> {
            if (adapter != null) {
                adapter.clearItems();
                if (images.size() == 0) {
                    adapter.setSelectionMode(0); // change selection mode to default
                    showEmptyView(true);
                } else {
                    adapter.updateItems(images);
                    // Scrolls back to the top when the adapter reports growth.
                    if (adapter.isGrowing())
                        mRvImage.scrollToPosition(0);
                    showEmptyView(false);
                }
                // After a reload in selection mode, the count and the select-all box are brought
                // back in line with the selected map.
                if (adapter.getSelectionMode() == 1) {
                    updateSelectedCount(adapter.getSelectedItems().size());
                }
            }
            hideRefreshing();
        });
    }

    private List<MediaItem> getSelectedItems() {
        List<MediaItem> images = new ArrayList<>();
        // Copies the map's values in key iteration order into a new list, so callers can keep it
        // after the map is cleared.
        for (long key : adapter.getSelectedItems().keySet()) {
            images.add(adapter.getSelectedItems().get(key));
        }
        return images;
    }

    private void clearSelection() {
        if (adapter != null) {
            adapter.setSelectionMode(0); // change selection mode to default
        }
        setActionViewsVisible(true);
    }

    private void scheduleLoadData() {
        // the callback may run off the main thread, so loading is posted to the main looper
        presenter.removeMissingItems(() -> {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            if (loadDataRunnable != null) {
                // Dropping any pending post first means that several calls before the main looper
                // runs produce one loadData.
                mainHandler.removeCallbacks(loadDataRunnable);
            }
            mainHandler.post(loadDataRunnable);
        });
    }

    /**
     * Reads selectAllCheckBox without a null check, so callers reach this only after the top bar
     * has been inflated. Example: 3 of 3 items selected checks the box, 2 of 3 unchecks it.
     */
    private void updateSelectedCount(int count) {
        selectedCount = count;
        if (selectedCountText != null) {
            selectedCountText.setText(getString(R.string.selected_count) + " " + selectedCount);
        }
        suppressCheckChange = true;
        selectAllCheckBox.setChecked(count == adapter.getItems().size());
        suppressCheckChange = false;
    }

    private void startShare() {
        if (!actionAllowed)
            return;
        actionAllowed = false;
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        // Re-enables share and delete 500 ms after a share tap.
        mainHandler.postDelayed(resetActionRunnable, 500L);
        if (presenter != null) {
            shareSelectedImages();
        }
    }
    // endregion
}
