/*
 * Shows recorded videos in a swipe-to-refresh RecyclerView and lets the user play, share, rename,
 * edit, delete or inspect them. Single videos go through a popup menu, and groups go through a
 * selection mode whose action bars are inflated from ViewStubs. Reloads pass through the
 * presenter's syncVideos callback, then a main-thread post that drops duplicates, then the
 * Preferences view model's video list, before reaching VideosAdapter. Selection lives in the
 * adapter's selected map keyed by source id, and is mirrored by each item's locked flag, the count
 * label and the select-all box. EventBus events, registered in onStart and dropped in onDestroy,
 * close popups, refresh the storage text and scroll to the top.
 */
package com.obralix.recorder.ui.tab_videos;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.obralix.recorder.BuildFlags;
import com.obralix.recorder.capture.CodecHelper;
import com.obralix.recorder.model.NamedBundle;
import com.obralix.recorder.model.TextHolder;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.data.viewmodel.Preferences;
import com.obralix.recorder.base.BaseFragment;
import com.obralix.recorder.base.BasePresenter;
import com.obralix.recorder.util.ActivityLauncher;
import com.obralix.recorder.util.DateUtils;
import com.obralix.recorder.util.DeviceUtils;
import com.obralix.recorder.util.DialogUtils;
import com.obralix.recorder.util.VideoUtils;
import com.obralix.recorder.util.ShareUtils;
import com.obralix.recorder.ui.main.MainActivity;
import com.obralix.screen.recorder.R;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the adapter's item listener, the presenter's view and the click handler for the three
 * bottom action buttons; the presenter comes from createPresenter.
 */
public class VideosFragment extends BaseFragment<VideosPresenter>
    implements VideoItemListener<CropEffect>, VideosView, View.OnClickListener {

  @BindView(R.id.swRefresh) SwipeRefreshLayout mRefreshLayout;
  @BindView(R.id.rvMedia) RecyclerView mRvVideo;
  @BindView(R.id.vsBottomAction) ViewStub mStubBottomActionSelected;
  @BindView(R.id.vsDataEmpty) ViewStub mStubDataEmpty;
  @BindView(R.id.vsTopAction) ViewStub mStubTopActionSelected;
  @BindView(R.id.tv_storage_memory) TextView mTvStorageMemory;
  @BindView(R.id.holder_show_status_video) View mViewStatusRecord;
  DialogUtils.PopupMenu popupBuilder;
  /**
   * The rename dialog that is currently open, or null; onPause and onResume use it to hide or
   * restore the keyboard.
   */
  AlertDialog renameDialog;
  TextView selectedCountView;
  CheckBox selectAllCheckBox;
  MenuPopupHelper popupMenu;

  private VideosAdapter videosAdapter;
  private Preferences viewModel;
  private View topActionView;
  private View bottomActionView;
  private View emptyView;
  /**
   * Set while updateSelectedCount changes the select-all box from code, so the box's listener does
   * not call selectAll back and start a loop through updateSelectedCount.
   */
  private boolean ignoreCheckChanges;
  /**
   * Cached so the count label shows the right number when the top bar is inflated after items were
   * already selected.
   */
  private int selectedCount = 0;
  /**
   * Created lazily on the main looper by scheduleReload and cleared in onDestroy.
   */
  private Handler handler;
  /**
   * Kept as one instance so removeCallbacks can cancel a reload that is still pending before the
   * same runnable is posted again.
   */
  private Runnable refreshRunnable = () -> loadVideos();

  /**
   * Collects the values of the adapter's selected map in its key iteration order; returns null
   * when there is no adapter yet.
   */
  private List<CropEffect> getSelectedVideos() {
    if (videosAdapter != null) {
      List<CropEffect> selectedVideos = new ArrayList<>();
      for (Long key : videosAdapter.getSelectedMap().keySet()) {
        selectedVideos.add(videosAdapter.getSelectedMap().get(key));
      }
      return selectedVideos;
    } else {
      return null;
    }
  }

  private void setupRecyclerView() {
    // Pull-to-refresh empties the list at once and then reloads; the spinner is stopped later by
    // the observer in loadVideos.
    mRefreshLayout.setOnRefreshListener(() -> {
      if (videosAdapter != null) {
        videosAdapter.clearItems();
      }
      scheduleReload();
    });
    DeviceUtils.setupVideoList(requireContext(), mRvVideo);
    videosAdapter = new VideosAdapter(this);
    // With no item animator, notifyItemChanged after a check toggle redraws the row in place
    // without a change animation.
    mRvVideo.setItemAnimator(null);
    mRvVideo.setAdapter(videosAdapter);
  }

  /**
   * Toggles recording by broadcast: a recording or paused recorder gets the stop button id, a
   * ready idle one gets the record id, and any other state sends nothing.
   */
  private Runnable toggleRecording = () -> {
    CodecHelper codecHelper = CodecHelper.getInstance(requireContext());

    if (codecHelper.isRecording() || codecHelper.isPaused()) {
      sendNotificationAction(R.id.btn_stop);
    } else if (codecHelper.isReadyToRecord()) {
      sendNotificationAction(R.id.btn_record);
    }
  };

  /**
   * Unlike cancelSelection it does not uncheck items first; deleteSelected calls it once every
   * item is gone and the selected map is already empty.
   */
  private void exitSelectionMode() {
    if (videosAdapter != null) {
      // mode 0: normal list, mode 1: multi-selection
      videosAdapter.setMode(0);
    }
    // true means normal mode: the action bars are hidden and the recording status view is shown
    // again.
    setSelectionMode(true);
  }

  /**
   * The presenter decides when the callback runs. Each callback cancels any reload still queued
   * and posts a fresh one, so back-to-back syncs collapse into a single loadVideos on the main
   * thread. Without a presenter nothing reloads.
   */
  private void scheduleReload() {
    if (presenter != null) {
      presenter.syncVideos(() -> {
        if (handler == null) {
          handler = new Handler(Looper.getMainLooper());
        }
        if (refreshRunnable != null) {
          handler.removeCallbacks(refreshRunnable);
        }
        handler.post(refreshRunnable);
      });
    }
  }

  @Override protected BasePresenter createPresenter() {
    return new VideosPresenterImpl<>(getActivity());
  }

  /**
   * Shows the empty-state view with a banner only when BuildFlags.IS_DEBUG is set, getTabIndex()
   * returns 0 and the adapter has no items; otherwise the inflated empty view stays hidden. The
   * stub is inflated once and kept in emptyView.
   */
  @Override public void onReady() {
    if (BuildFlags.IS_DEBUG && getTabIndex() == 0) {
      if (emptyView == null) {
        emptyView = mStubDataEmpty.inflate();
      }
      if (emptyView != null) {
        emptyView.setVisibility(View.GONE);
      }
      if (videosAdapter != null && videosAdapter.getItems().size() == 0) {
        if (videosAdapter != null) {
          videosAdapter.setEmpty(true);
        }
        if (emptyView != null) {
          emptyView.setVisibility(View.VISIBLE);
          loadBanner(emptyView.findViewById(R.id.fr_empty_ads));
        }
      }
    }
  }

  /**
   * Unchecks every item first, which clears each locked flag and the selected map, then returns
   * the adapter to mode 0 and hides the action bars.
   */
  public void cancelSelection() {
    if (videosAdapter != null) {
      selectAll(false);
      videosAdapter.setMode(0);
    }
    setSelectionMode(true);
  }

  /**
   * With an empty selection it only shows a toast. After confirmation it deletes through the
   * presenter and clears the selection. If every item was selected (5 of 5) it empties the list
   * and leaves selection mode; if some remain (3 of 5) it resets the count to 0.
   */
  void deleteSelected() {
    if (videosAdapter != null && videosAdapter.getSelectedMap().size() == 0) {
      ToastUtils.showShort(context.getString(R.string.you_have_not_selected_any_videos));
      return;
    }
    DialogUtils.showConfirmDialog(getActivity(), getString(R.string.do_you_want_delete_videos_selected), (dialog, which) -> {
      if (presenter != null) {

        List<CropEffect> list = getSelectedVideos();
        presenter.deleteVideos(list);
        videosAdapter.getSelectedMap().clear();
        if (videosAdapter.getItems().size() == list.size()) {
          videosAdapter.removeAllItems();
          exitSelectionMode();
        } else {
          updateSelectedCount(videosAdapter.getSelectedMap().size());
        }
      }

      // These steps run on every confirmation; the posted TextHolder also reaches this fragment's
      // onUpdateMem while it is registered, which refreshes the storage text once more.
      ToastUtils.showShort(context.getString(R.string.delete_video_success));
      updateStorageText();
      org.greenrobot.eventbus.EventBus.getDefault()
          .post(new TextHolder("com.obralix.screen.recorder.ACTION_DELETE_VIDEO"));
    }, null);

    ((MainActivity) getActivity()).setPopupShowing(true);
  }

  /**
   * Mirrors the adapter mode, 0 for the plain list and 1 for multi-selection; returns 0 when no
   * adapter exists.
   */
  public int getSelectionMode() {
    if (videosAdapter != null) {
      return videosAdapter.getMode();
    } else {
      return 0;
    }
  }

  /**
   * Gets the Preferences view model on first use, then observes its video list with this fragment
   * as lifecycle owner. Each emission replaces the adapter contents, marks the adapter empty for
   * an empty list, refreshes the count label in selection mode, re-runs the empty-state check in
   * onReady and stops the refresh spinner.
   */
  public void loadVideos() {
    if (viewModel == null) {
      viewModel = androidx.lifecycle.ViewModelProviders.of(this).get(Preferences.class);
    }
    viewModel.getVideoList().observe(this, data -> {
      if (videosAdapter != null) {
        videosAdapter.clearItems();
        if (data.size() == 0) {
          videosAdapter.setEmpty(true);
        } else {
          videosAdapter.setItems(data);
        }
        if (videosAdapter.getMode() == 1) {
          updateSelectedCount(videosAdapter.getSelectedMap().size());
        }
        onReady();
      }
      stopRefreshing();
    });
  }

  @SuppressLint("RestrictedApi") public void dismissItemMenu() {
    if (popupMenu != null && popupMenu.isShowing()) {
      popupMenu.dismiss();
    }
  }

  /**
   * Shows a toast instead of sharing when nothing is selected, and does nothing at all without an
   * adapter.
   */
  void shareSelected() {
    if (videosAdapter == null) return;
    List<CropEffect> selectedVideos = new ArrayList<>();
    for (Long key : videosAdapter.getSelectedMap().keySet()) {
      selectedVideos.add(videosAdapter.getSelectedMap().get(key));
    }
    if (selectedVideos.size() == 0) {
      ToastUtils.showShort(context.getString(R.string.you_have_not_selected_any_videos));
      return;
    }
    ShareUtils.shareRecordItems(context, selectedVideos);
  }

  public void stopRefreshing() {
    if (mRefreshLayout.isRefreshing()) {
      mRefreshLayout.setRefreshing(false);
    }
  }

  /**
   * Builds a non-cancelable rename dialog prefilled with the current name, with all of its text
   * selected. Any rename dialog already showing is cancelled first, and the new one takes its
   * place in renameDialog.
   */
  public void showRenameDialog(final int position, final CropEffect video) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    final View renameView = getActivity().getLayoutInflater().inflate(R.layout.dialog_rename_item, null);
    final EditText editText = renameView.findViewById(R.id.edtRename);
    final TextView maxLengthView = renameView.findViewById(R.id.tv_maxlength);
    editText.setText(video.getName());
    editText.selectAll();
    editText.requestFocus();
    // Input is capped at 50 characters, while the counter shows the trimmed length, so " clip "
    // reads (4/50).
    editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
    maxLengthView.setText("(" + video.getName().trim().length() + "/50)");
    builder.setTitle(getString(R.string.change_name));
    builder.setCancelable(false);
    builder.setView(renameView);
    // The buttons get null listeners here and real ones in the show listener; a listener set on
    // the button itself means tapping OK does not close the dialog by itself.
    builder.setPositiveButton(R.string.ok, null);
    builder.setNegativeButton(R.string.cancel, null);
    if (renameDialog != null && renameDialog.isShowing()) {
      renameDialog.cancel();
    }
    renameDialog = builder.create();
    renameDialog.setOnShowListener(dialog -> {
      Button okButton = renameDialog.getButton(AlertDialog.BUTTON_POSITIVE);
      Button cancelButton = renameDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
      okButton.setOnClickListener(view -> {
        // The trimmed text is what gets renamed; the callback receives the field, the dialog view
        // and the dialog.
        String newName = editText.getText().toString().trim();
        if (presenter != null) {
          presenter.renameVideo(video, newName,
              new RenameDialogCallback(this, editText, renameView, dialog));
        }
      });
      // Cancel hides the keyboard, ignoring any failure, then dismisses the dialog and clears
      // renameDialog so onPause and onResume stop handling the keyboard for it.
      cancelButton.setOnClickListener(view -> {
        try {
          KeyboardUtils.hideSoftInput(editText);
        } catch (Exception e) {
        }
        dialog.dismiss();
        renameDialog = null;
      });
    });
    editText.addTextChangedListener(new TextWatcher() {

      @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
        maxLengthView.setText("(" + text.toString().trim().length() + "/50)");
      }

      @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override public void afterTextChanged(Editable editable) {
      }
    });
    renameDialog.show();
    // The keyboard is forced open 100 ms after show() rather than immediately, and the field takes
    // focus again at that point.
    new Handler().postDelayed(() -> {
      KeyboardUtils.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
      editText.requestFocus();
    }, 100);
  }

  /**
   * Stores the count and rewrites the label. The select-all box is ticked only when every adapter
   * item is selected, e.g. checked for 4 of 4 and unchecked for 3 of 4.
   */
  void updateSelectedCount(int selectedCount) {
    this.selectedCount = selectedCount;
    if (selectedCountView != null) {
      selectedCountView.setText(getString(R.string.selected_count) + " " + this.selectedCount);
    }
    ignoreCheckChanges = true;
    if (videosAdapter != null) {
      selectAllCheckBox.setChecked(videosAdapter.getSelectedMap().size() == videosAdapter.getItemCount());
    }
    ignoreCheckChanges = false;
  }

  /**
   * Sends a broadcast whose action and extra key name a notification button click, with the given
   * view id as the extra value; toggleRecording passes the stop and record button ids.
   */
  public void sendNotificationAction(int action) {
    Intent intent = new Intent("com.obralix.screen.recorder.notification.btn.click");
    intent.putExtra("notification.btn.click", action);

    context.sendBroadcast(intent);
  }

  /**
   * Checks or unchecks every item through setItemChecked, redraws the whole list, then updates the
   * count and the select-all box.
   */
  public void selectAll(boolean select) {
    for (CropEffect video : videosAdapter.getItems()) {
      setItemChecked(video, select);
    }
    videosAdapter.notifyDataSetChanged();
    updateSelectedCount(videosAdapter.getSelectedMap().size());
  }

  /**
   * The bars are inflated lazily. A first call in normal mode returns without inflating; the first
   * call for selection mode inflates both stubs, wires the share, delete and cancel buttons and
   * the select-all box, and hides the status view. Later calls only swap visibility, and calling
   * setVisibility on an already inflated ViewStub applies to the inflated layout.
   */
  @SuppressLint("SetTextI18n") public void setSelectionMode(boolean normalMode) {
    if (bottomActionView == null && topActionView == null) {
      if (normalMode) return;
      bottomActionView = mStubBottomActionSelected.inflate();
      topActionView = mStubTopActionSelected.inflate();

      bottomActionView.findViewById(R.id.btnActionShare).setOnClickListener(this);
      bottomActionView.findViewById(R.id.btnActionDelete).setOnClickListener(this);
      bottomActionView.findViewById(R.id.btnActionCancel).setOnClickListener(this);

      selectAllCheckBox = topActionView.findViewById(R.id.cb_select_all);
      selectAllCheckBox.setOnCheckedChangeListener((button, isChecked) -> {
        if (ignoreCheckChanges) return;
        selectAll(isChecked);
      });

      selectedCountView = topActionView.findViewById(R.id.tv_total_item);
      // Uses the cached count, which may already be non-zero when the bar first appears.
      selectedCountView.setText(getString(R.string.selected_count) + " " + selectedCount);

      mViewStatusRecord.setVisibility(View.GONE);
    } else {
      if (normalMode) {
        mViewStatusRecord.setVisibility(View.VISIBLE);

        mStubBottomActionSelected.setVisibility(View.GONE);
        mStubTopActionSelected.setVisibility(View.GONE);
        if (selectAllCheckBox != null) {
          selectAllCheckBox.setChecked(false);
        }
      } else {
        mViewStatusRecord.setVisibility(View.GONE);

        mStubBottomActionSelected.setVisibility(View.VISIBLE);
        mStubTopActionSelected.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Releases the adapter, leaves EventBus and cancels any queued reload; the try block keeps a
   * failure from leaving onDestroy, but the remaining steps are then skipped.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    try {
      if (videosAdapter != null) {
        videosAdapter.release();
      }
      org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
      if (handler != null && refreshRunnable != null) {
        handler.removeCallbacks(refreshRunnable);
        handler = null;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Routes the three bottom-bar buttons; clicks are dropped while isClickAllowed() is false.
   */
  @Override public void onClick(View view) {
    if (!isClickAllowed()) return;
    switch (view.getId()) {
      case R.id.btnActionCancel:
        cancelSelection();
        break;
      case R.id.btnActionShare:
        shareSelected();
        break;
      case R.id.btnActionDelete:
        deleteSelected();
        break;
    }
  }

  /**
   * Sticky, so a close-popup event posted as sticky earlier is delivered again when the fragment
   * registers in onStart. Only a NamedBundle named close_popup_event hides the activity message,
   * closes the item menu and clears the activity popup flag set by deleteSelected and
   * showItemMenu.
   */
  @org.greenrobot.eventbus.Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  @SuppressLint("RestrictedApi")
  public void onClosePopupEvent(NamedBundle data) {
    if (data != null && "close_popup_event".equals(data.getName())) {
      hideActivityMessage();
      if (popupMenu != null && popupMenu.isShowing()) {
        popupMenu.dismiss();
      }
      ((MainActivity) getActivity()).setPopupShowing(false);
    }
  }

  /**
   * Scrolls the list to its first row when a NamedBundle with the finish_edit name arrives.
   */
  @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN) public void onEditVideoDone(
      NamedBundle data) {
    if (data != null && data.getName().equals("com.obralix.screen.recorder.finish_edit")) {
      mRvVideo.scrollToPosition(0);
    }
  }

  /**
   * Any TextHolder, whatever its text, refreshes the storage line; failures are printed rather
   * than thrown.
   */
  @org.greenrobot.eventbus.Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  public void onUpdateMem(TextHolder holder) {
    if (holder != null) {
      try {
        updateStorageText();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Hides the keyboard for an open rename dialog before pausing; failures are ignored.
   */
  @Override public void onPause() {
    if (renameDialog != null) {
      EditText editText = renameDialog.findViewById(R.id.edtRename);
      if (editText != null) {
        try {
          KeyboardUtils.hideSoftInput(editText);
        } catch (Exception e) {
        }
      }
    }
    super.onPause();
  }

  /**
   * Reopens the keyboard for a rename dialog that is still open after the pause, then reloads the
   * list and storage text on every resume.
   */
  @Override public void onResume() {
    super.onResume();
    if (renameDialog != null) {
      EditText editText = renameDialog.findViewById(R.id.edtRename);
      if (editText != null) {
        new Handler().postDelayed(() -> {
          KeyboardUtils.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
          editText.requestFocus();
        }, 100);
      }
    }
    scheduleReload();
    updateStorageText();
  }

  /**
   * EventBus throws when the same subscriber registers twice, and unregistering happens only in
   * onDestroy, so the catch absorbs that exception on a later onStart.
   */
  @Override public void onStart() {
    super.onStart();
    try {
      org.greenrobot.eventbus.EventBus.getDefault().register(this);
    } catch (Exception e) {
    }
  }

  /**
   * Shows available storage before total storage, both passed through VideoUtils.formatFileSize.
   */
  @SuppressLint("SetTextI18n") @Override public void updateStorageText() {
    // Skips the update when the view is not bound, such as before onCreateView binds it or after
    // the bindings are cleared.
    if (mTvStorageMemory != null) {
      mTvStorageMemory.setText(
          getString(R.string.fm_memory_available) + " " + VideoUtils.formatFileSize(DeviceUtils.getAvailableStorageBytes())
              + "/"
              + VideoUtils.formatFileSize(DeviceUtils.getTotalStorage()));
    }
  }

  /**
   * Inflates the media layout, binds views, prepares the list and fills the storage text; a
   * storage read failure is printed and the view is still returned.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_media, container, false);
    // Binding must come first, because setupRecyclerView and updateStorageText use the bound views.
    ButterKnife.bind(this, root);

    setupRecyclerView();
    try {
      updateStorageText();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return root;
  }

  /**
   * Opens the per-item popup unless clicks are currently blocked.
   */
  @Override public void onItemMenuClick(int position, CropEffect video, View sender) {
    if (!isClickAllowed()) return;
    showItemMenu(position, video, sender);
  }

  @Override public void onItemCheckChanged(CropEffect video, boolean isChecked) {

  }

  /**
   * A long press enters selection mode if it is not already active, then toggles the pressed item,
   * so the first long press selects it.
   */
  @Override public void onItemLongClick(int position, CropEffect video) {
    if (videosAdapter != null) {
      if (videosAdapter.getMode() != 1) {
        videosAdapter.setMode(1);
        setSelectionMode(false);
      }
      onItemClick(position, video);
    }
  }

  /**
   * In selection mode a tap toggles the item, using its locked flag as the checked state, and
   * redraws only that row; otherwise it opens the player for the file path. A null video, a
   * missing presenter or blocked clicks make it return early.
   */
  @Override public void onItemClick(int position, CropEffect video) {
    if (video == null || presenter == null || !isClickAllowed()) return;
    if (videosAdapter.getMode() == 1) {
      setItemChecked(video, !video.isLocked());
      videosAdapter.notifyItemChanged(position);
      updateSelectedCount(videosAdapter.getSelectedMap().size());
    } else {
      ActivityLauncher.launchVideoPlayerForResult(getActivity(), video.getPath(), false);
    }
  }

  /**
   * Closes any open menu, then builds the six-entry popup. The handler's idx is the position in
   * addItem order, so adding or reordering entries means updating the switch to match.
   */
  @SuppressLint("RestrictedApi") public void showItemMenu(final int position, final CropEffect video,View anchor) {
    dismissItemMenu();
    popupBuilder = new DialogUtils.PopupMenu();
    popupBuilder.addItem(getString(R.string.popup_view), R.drawable.ic_popup_view);
    popupBuilder.addItem(getString(R.string.popup_share), R.drawable.ic_popup_share);
    popupBuilder.addItem(getString(R.string.popup_rename), R.drawable.ic_popup_rename);
    popupBuilder.addItem(getString(R.string.edit), R.drawable.ic_popup_edit);
    popupBuilder.addItem(getString(R.string.popup_delete), R.drawable.ic_popup_delete);
    popupBuilder.addItem(getString(R.string.popup_properties), R.drawable.ic_popup_properties);
    popupBuilder.show(getActivity(),anchor ,(AdapterView<?> parent, View view, int idx, long id) -> {
      popupBuilder.dismiss();
      switch (idx){
        case 0://view
          ActivityLauncher.launchVideoPlayerForResult(getActivity(), video.getPath(), false);
          break;
        case 1://share
          shareVideo(video);
          break;
        case 2://rename
          showRenameDialog(position, video);
          break;
        case 3://edit
          // Effects on this object are reset to null before the editor is launched with it.
          video.setEffects(null);
          ActivityLauncher.launchEditVideo(getActivity(), video);
          break;
        case 4://del
          // Single deletion asks for confirmation with no message, then deletes through the
          // presenter; this handler does not touch the list itself.
          DialogUtils.showConfirmDialog(getActivity(), null, (dialog, which) -> {
            if (presenter != null) {
              presenter.deleteVideo(video);
            }
            ToastUtils.showShort(context.getString(R.string.delete_video_success));
          }, null);
          break;
        case 5://prop
          showProperties(video);
          break;
      }
    });

    ((MainActivity) getActivity()).setPopupShowing(true);
  }

  /**
   * Selection is stored twice: the item's locked flag and an entry in the adapter's selected map
   * under getSourceId(). It does nothing while the adapter has no items.
   */
  public void setItemChecked(CropEffect video, boolean isChecked) {
    if (videosAdapter != null && videosAdapter.getItems() != null && videosAdapter.getItems().size() > 0) {
      if (isChecked) {
        video.setLocked(true);
        videosAdapter.getSelectedMap().put(video.getSourceId(), video);
      } else {
        video.setLocked(false);
        videosAdapter.getSelectedMap().remove(Long.valueOf(video.getSourceId()));
      }
    }
  }

  /**
   * Shares the file only when it exists on disk; otherwise it does nothing.
   */
  private void shareVideo(CropEffect video) {
    if (new File(video.getPath()).exists()) {
      ShareUtils.shareSingleFile(context, video.getPath());
    }
  }

  /**
   * Fills a properties dialog with the thumbnail, name, duration, creation date, size, type and
   * full path.
   */
  public void showProperties(CropEffect video) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    View detailView =
        getActivity().getLayoutInflater().inflate(R.layout.dialog_video_properties, null, false);
    DeviceUtils.loadThumbnail(builder.getContext(), video.getPath(), 0,
        detailView.findViewById(R.id.img_video_thumb));
    ((Button) detailView.findViewById(R.id.btn_video_name)).setText(video.getName());
    ((TextView) detailView.findViewById(R.id.tvTimeDuration)).setText(
        DateUtils.formatClock(video.getDurationValue()));
    ((TextView) detailView.findViewById(R.id.tvDate)).setText(
        DateUtils.formatDate(video.getTimeCreate()));
    ((TextView) detailView.findViewById(R.id.tvFileSize)).setText(
        VideoUtils.formatFileSize(video.getSize()));
    // The type is the text after the last dot: "clip.mp4" splits into [clip, mp4], giving mp4,
    // while a path with no dot yields one part, which is the whole path.
    String[] parts = video.getPath().split("\\.");
    String videoType = parts.length > 0 ? parts[parts.length - 1] : getString(R.string.undefined);
    ((TextView) detailView.findViewById(R.id.tvFileType)).setText(videoType);
    ((TextView) detailView.findViewById(R.id.tvFileLocation)).setText(video.getPath());
    builder.setView(detailView);
    AlertDialog dialog = builder.create();
    // The transparent window background leaves only the layout's own background visible around the
    // content.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.show();
  }
}
