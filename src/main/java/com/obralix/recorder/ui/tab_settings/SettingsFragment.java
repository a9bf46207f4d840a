/*
 * Shows the recorder's settings screen: it loads each stored preference into labels when the view
 * is created and writes changes back through the presenter. onCreateView binds the views with
 * ButterKnife, routes every row to the single onClick dispatcher and fills the labels. Each row
 * then opens a single-choice dialog or an action that updates a cached field, persists it through
 * SettingsPresenter and refreshes its label. The free-storage text is refreshed in onResume, and
 * whenever a matching sticky TextHolder event arrives while the fragment is registered between
 * onStart and onStop.
 */
package com.obralix.recorder.ui.tab_settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.preferences.AppPreferences;
import com.obralix.recorder.model.TextHolder;
import com.obralix.recorder.base.BaseFragment;
import com.obralix.recorder.base.BasePresenter;
import com.obralix.recorder.capture.RecordingConfig;
import com.obralix.recorder.ui.ui.dailog.DialogShowTouchGui;
import com.obralix.recorder.util.DeviceUtils;
import com.obralix.recorder.util.language.LanguageDialog;
import com.obralix.recorder.util.share.ShareHelper;
import com.obralix.screen.recorder.R;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;

import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends BaseFragment<SettingsPresenter> implements SettingsView, View.OnClickListener {

    /**
     * Clickable row containers; each id here appears as a case in onClick, which opens the
     * matching dialog or action.
     */
    @BindView(R.id.holder_video_resolution)
    View mViewResolution;
    @BindView(R.id.holder_video_quality)
    View mViewQuality;
    @BindView(R.id.holder_video_framerate)
    View mViewFramRate;
    @BindView(R.id.holder_record_audio)
    View mViewRecordAudio;
    @BindView(R.id.holder_shake_phone)
    View mViewShakePhone;
    @BindView(R.id.holder_timer)
    View mViewTimer;
    @BindView(R.id.holder_feedback)
    View mViewFeedback;
    @BindView(R.id.holder_rate)
    View mViewRate;
    @BindView(R.id.holder_share_app)
    View viewShareApps;
    @BindView(R.id.holder_more_app)
    View viewMoreApps;
    @BindView(R.id.holder_promotion_ads)
    View mViewAds;
    @BindView(R.id.holder_show_touch)
    View mBtnShowTouch;

    /**
     * Value labels on the rows, filled by updateSettingValues and rewritten by each dialog's item
     * listener.
     */
    @BindView(R.id.tv_resolution)
    TextView mTvResolution;
    @BindView(R.id.tv_quality)
    TextView mTvQuality;
    @BindView(R.id.tv_frame_rate)
    TextView mTvFrameRate;
    @BindView(R.id.tv_video_location)
    TextView mTvVideoLocation;
    @BindView(R.id.tv_storage_memory)
    TextView mTvStorageMemory;
    @BindView(R.id.tv_shake_phone)
    TextView mTvShakePhone;
    @BindView(R.id.tv_countdown_time)
    TextView mTvCountdownTime;
    @BindView(R.id.tv_version_name)
    TextView tvVersionName;

    /**
     * Only the code sets this switch's checked state; a tap on the surrounding record-audio row
     * runs toggleRecordAudio.
     */
    @BindView(R.id.sw_record_audio)
    Switch mSwRecordAudio;
    @BindView(R.id.holder_language)
    View holderLanguage;

    /**
     * Cached current choices, loaded from preferences and overwritten by the dialogs, so each
     * dialog preselects the value that was chosen last. For quality and frame rate, 0 stands for
     * the automatic option.
     */
    private int videoResolution = 720;
    private int videoQuality;
    private int frameRate;
    private boolean recordAudio;
    /**
     * Countdown in seconds; 0 is shown as the no-countdown entry.
     */
    private int countdownTime = 0;
    private boolean shakeToStop;

    /**
     * Last dialog and builder created; every show…Dialog method replaces both. Inside the item
     * listeners, the lambda parameter named dialog hides this field, so dismiss acts on the dialog
     * that was clicked.
     */
    private androidx.appcompat.app.AlertDialog dialog;
    private androidx.appcompat.app.AlertDialog.Builder dialogBuilder;

    @Override
    protected BasePresenter createPresenter() {
        // The host activity is the presenter's context; the presenter uses it for the shake
        // broadcast.
        return new SettingsPresenterImpl<>(getActivity());
    }

    @SuppressLint("SetTextI18n")
    private void updateSettingValues() {
        AppPreferences storage = AppManager.getInstance().getStorage();
        videoResolution = storage.getIntPref("VIDEO_RESOLUTION", -1);
        // -1 means no resolution is stored yet, so the presenter supplies the device default; a
        // stored 720 shows as "720p".
        if (videoResolution == -1) {
            videoResolution = presenter.getDefaultResolution();
        }
        mTvResolution.setText(videoResolution + "p");

        videoQuality = storage.getIntPref("VIDEO_QUALITY", 0);
        // 0 shows the localized automatic label; any other value, such as 8, shows as "8 Mbps".
        // The frame rate below follows the same pattern, for example "30 FPS".
        mTvQuality.setText(videoQuality == 0 ? getText(R.string.auto_recommended) : (videoQuality + " Mbps"));
        frameRate = storage.getIntPref("VIDEO_FRAME_RATE", 0);
        mTvFrameRate.setText(frameRate == 0 ? getText(R.string.auto_recommended) : (frameRate + " FPS"));
        recordAudio = storage.getBooleanPref("IS_RECORD_AUDIO", true);
        mSwRecordAudio.setChecked(recordAudio);
        // The one-argument getter uses whatever default AppPreferences defines for a missing key.
        shakeToStop = storage.getBooleanPref("IS_SHAKE_TO_STOP_RECORD");
        mTvShakePhone.setText(shakeToStop ? R.string.enable : R.string.disable);
        // With nothing stored this falls back to 3 and shows "3 s". The countdown dialog later
        // writes its own list text, such as "3s".
        countdownTime = storage.getIntPref("COUNT_DOWN", 3);
        mTvCountdownTime.setText(countdownTime + " s");

        mTvVideoLocation.setText(AppPreferences.getRecordingDirectory());

        updateStorageMemory();
    }

    private void initViews() {
        // Every row shares this fragment as its listener, so onClick must have a case for each id.
        // The shake label is registered too, so tapping the text or the row opens the same dialog.
        mViewResolution.setOnClickListener(this);
        mViewQuality.setOnClickListener(this);
        mViewFramRate.setOnClickListener(this);
        mViewRecordAudio.setOnClickListener(this);
        mViewShakePhone.setOnClickListener(this);
        mViewTimer.setOnClickListener(this);
        mViewFeedback.setOnClickListener(this);
        mViewRate.setOnClickListener(this);
        mViewAds.setOnClickListener(this);
        mTvShakePhone.setOnClickListener(this);
        mBtnShowTouch.setOnClickListener(this);
        viewMoreApps.setOnClickListener(this);
        viewShareApps.setOnClickListener(this);
        holderLanguage.setOnClickListener(this);

        // Hidden right after its listener is set, so while it stays GONE it gets no taps.
        mViewAds.setVisibility(View.GONE);

        // Joins the localized version prefix and the fixed text "1.2" with one space.
        tvVersionName.setText(String.format("%s %s", getString(R.string.lbl_version), "1.2"));
    }

    @SuppressLint("SetTextI18n")
    private void updateStorageMemory() {
        try {
            mTvStorageMemory.setText(getString(R.string.memory_available) + " " + com.obralix.recorder.util.VideoUtils.formatFileSize(DeviceUtils.getAvailableStorageBytes()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showTouchDialog() {
        // The localized action title doubles as the fragment transaction tag.
        DialogShowTouchGui.newInstance().show(getChildFragmentManager(), getString(R.string.action_show_touch));
    }

    public void showCountdownDialog() {
        String[] list = new String[]{
                getString(R.string.non_countdown),
                "3s",
                "5s",
                "10s"
        };
        // Maps the stored seconds to a list index: 0→0, 3→1, 5→2, 10→3. Any other stored value
        // leaves index 0, the no-countdown entry, preselected.
        int selected = 0;
        switch (countdownTime) {
            case 0:
                selected = 0;
                break;
            case 3:
                selected = 1;
                break;
            case 5:
                selected = 2;
                break;
            case 10:
                selected = 3;
                break;
        }

        // Throws NullPointerException when the fragment has no activity, so this is only usable
        // while attached.
        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        dialogBuilder.setTitle(getString(R.string.setting_countdown));
        dialogBuilder.setCancelable(true);
        // Choosing an item commits at once, because the dialog has no OK button. The field, the
        // stored preference and the label change together, then the dialog closes. Cancelling with
        // back leaves everything as it was.
        dialogBuilder.setSingleChoiceItems(list, selected, (dialog, which) -> {
            switch (which) {
                case 0:
                    countdownTime = 0;
                    break;
                case 1:
                    countdownTime = 3;
                    break;
                case 2:
                    countdownTime = 5;
                    break;
                case 3:
                    countdownTime = 10;
                    break;
            }

            presenter.setCountdownTime(countdownTime);
            // The label takes the list text, for example "5s", rather than the "5 s" form that
            // updateSettingValues writes.
            mTvCountdownTime.setText(list[which]);

            dialog.dismiss();
        });
        dialog = dialogBuilder.create();
        dialog.show();
    }

    public void openFeedback() {
        // Hands off to ShareHelper with the context that BaseFragment provides.
        ShareHelper.sendFeedback(context);
    }

    public void showFrameRateDialog() {
        String[] list = new String[]{
                getString(R.string.auto_recommended),
                "60 FPS",
                "50 FPS",
                "40 FPS",
                "30 FPS",
                "25 FPS",
                "20 FPS",
                "15 FPS",
        };

        // The list runs from fast to slow, so the indexes are reversed: a stored 30 preselects
        // index 4, "30 FPS". An unlisted rate falls back to index 0, the automatic option.
        int selected = 0;
        switch (frameRate) {
            case 0:
                selected = 0;
                break;
            case 15:
                selected = 7;
                break;
            case 20:
                selected = 6;
                break;
            case 25:
                selected = 5;
                break;
            case 30:
                selected = 4;
                break;
            case 40:
                selected = 3;
                break;
            case 50:
                selected = 2;
                break;
            case 60:
                selected = 1;
                break;
        }

        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        dialogBuilder.setTitle(getString(R.string.setting_frame_rate));
        dialogBuilder.setCancelable(true);
        // Inverse of the mapping above; for example, picking index 6 stores 20 and shows "20 FPS".
        dialogBuilder.setSingleChoiceItems(list, selected, (dialog, which) -> {
            switch (which) {
                case 0:
                    frameRate = 0;
                    break;
                case 1:
                    frameRate = 60;
                    break;
                case 2:
                    frameRate = 50;
                    break;
                case 3:
                    frameRate = 40;
                    break;
                case 4:
                    frameRate = 30;
                    break;
                case 5:
                    frameRate = 25;
                    break;
                case 6:
                    frameRate = 20;
                    break;
                case 7:
                    frameRate = 15;
                    break;
            }

            presenter.setFrameRate(frameRate);
            mTvFrameRate.setText(list[which]);

            dialog.dismiss();
        });

        dialog = dialogBuilder.create();
        dialog.show();
    }

    public void showVideoQualityDialog() {
        String[] list = new String[]{
                getString(R.string.auto_recommended),
                "12 Mbps",
                "8 Mbps",
                "5 Mbps",
                "4 Mbps",
                "3 Mbps",
                "2 Mbps",
                "1 Mbps",
        };

        // The bitrates in Mbps are listed in descending order: a stored 12 preselects index 1 and
        // a stored 1 preselects index 7. Values outside the eight choices preselect automatic.
        int selected = 0;
        switch (videoQuality) {
            case 0:
                selected = 0;
                break;
            case 1:
                selected = 7;
                break;
            case 2:
                selected = 6;
                break;
            case 3:
                selected = 5;
                break;
            case 4:
                selected = 4;
                break;
            case 5:
                selected = 3;
                break;
            case 8:
                selected = 2;
                break;
            case 12:
                selected = 1;
                break;
        }

        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        dialogBuilder.setTitle(getString(R.string.setting_video_quality));
        dialogBuilder.setCancelable(true);
        // Index 3 stores 5 and shows "5 Mbps"; index 0 stores 0, which updateSettingValues reads
        // back as the automatic option.
        dialogBuilder.setSingleChoiceItems(list, selected, (dialog, which) -> {
            switch (which) {
                case 0:
                    videoQuality = 0;
                    break;
                case 1:
                    videoQuality = 12;
                    break;
                case 2:
                    videoQuality = 8;
                    break;
                case 3:
                    videoQuality = 5;
                    break;
                case 4:
                    videoQuality = 4;
                    break;
                case 5:
                    videoQuality = 3;
                    break;
                case 6:
                    videoQuality = 2;
                    break;
                case 7:
                    videoQuality = 1;
                    break;
            }

            presenter.setVideoQuality(videoQuality);
            mTvQuality.setText(list[which]);

            dialog.dismiss();
        });

        dialog = dialogBuilder.create();
        dialog.show();
    }

    public void rateApp() {
        ShareHelper.openAppStore(context);
    }

    public void showResolutionDialog() {
        // Each entry is rewritten through RecordingConfig.formatResolutionLabel: "540p" has its
        // "p" stripped and 540 is passed in, and the helper's text replaces the entry.
        String[] list = new String[]{"1080p", "720p", "540p", "480p", "360p", "240p"};
        for (int i = 0; i < list.length; i++) {
            int res = Integer.parseInt(list[i].replace("p", ""));
            list[i] = RecordingConfig.formatResolutionLabel(requireContext(), res);
        }
        // A stored value outside the six listed heights leaves index 0, which is 1080,
        // preselected.
        int selected = 0;
        switch (videoResolution) {
            case 1080:
                selected = 0;
                break;
            case 720:
                selected = 1;
                break;
            case 540:
                selected = 2;
                break;
            case 480:
                selected = 3;
                break;
            case 360:
                selected = 4;
                break;
            case 240:
                selected = 5;
                break;
        }

        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        dialogBuilder.setTitle(getString(R.string.setting_video_resolution));
        dialogBuilder.setCancelable(true);
        dialogBuilder.setSingleChoiceItems(list, selected, (dialog, which) -> {
            switch (which) {
                case 0:
                    videoResolution = 1080;
                    break;
                case 1:
                    videoResolution = 720;
                    break;
                case 2:
                    videoResolution = 540;
                    break;
                case 3:
                    videoResolution = 480;
                    break;
                case 4:
                    videoResolution = 360;
                    break;
                case 5:
                    videoResolution = 240;
                    break;
            }

            presenter.setVideoResolution(videoResolution);
            // The label takes the formatted entry, whereas updateSettingValues writes the plain
            // "<height>p" form.
            mTvResolution.setText(list[which]);
            dialog.dismiss();
        });

        dialog = dialogBuilder.create();
        dialog.show();
    }

    public void showShakeDialog() {
        String[] list = new String[]{getString(R.string.disable),
                getString(R.string.enable)};
        // Index 1 is enable and index 0 is disable, matching the order of the list.
        int selected = shakeToStop ? 1 : 0;

        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        dialogBuilder.setTitle(getString(R.string.setting_share_phone_to_stop_recoding));
        dialogBuilder.setCancelable(true);
        dialogBuilder.setSingleChoiceItems(list, selected, (dialog, which) -> {

            switch (which) {
                case 0:
                    shakeToStop = false;
                    break;
                case 1:
                    shakeToStop = true;
                    break;
            }

            // Besides storing the value, the presenter also broadcasts it (see setShakeToStop).
            presenter.setShakeToStop(shakeToStop);
            mTvShakePhone.setText(list[which]);
            dialog.dismiss();
        });

        dialog = dialogBuilder.create();
        dialog.show();
    }

    public void toggleRecordAudio() {
        // If the microphone permission is already held, this flips the cached flag and persists
        // it. Otherwise it requests the permission; on a grant, audio is turned on whatever the
        // previous value was. On a denial only the stored preference is set to false, while the
        // cached field and the switch keep their current values.
        RxPermissions permissionHelper = new RxPermissions(this);
        boolean audioPermissionGranted = permissionHelper.isGranted(android.Manifest.permission.RECORD_AUDIO);

        if (!audioPermissionGranted) {
            // Ask for the microphone permission; audio recording is enabled only when granted
            permissionHelper.request(new String[]{android.Manifest.permission.RECORD_AUDIO})
                    .subscribe(new Observer<Boolean>() {
                        // Only onNext carries the permission result; completion, subscription and
                        // error need no action here.
                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        }

                        @Override
                        public void onNext(Boolean permissionGranted) {
                            // A single permission was requested, so this boolean is that
                            // permission's grant result.
                            if (permissionGranted) {
                                recordAudio = true;
                                presenter.setRecordAudio(true);
                                mSwRecordAudio.setChecked(recordAudio);
                            } else {
                                presenter.setRecordAudio(false);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                        }
                    });
        } else {
            recordAudio = !recordAudio;
            presenter.setRecordAudio(recordAudio);
            mSwRecordAudio.setChecked(recordAudio);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @SuppressLint({"RestrictedApi", "SetTextI18n"})
    public void onAction(TextHolder holder) {
        if (holder != null
                && ("com.obralix.screen.recorder.ACTION_UPDATE_MEM".equals(holder.getText())
                || "com.obralix.screen.recorder.ACTION_DELETE_VIDEO".equals(holder.getText()))) {
            updateStorageMemory();
        }
    }

    @Override
    public void onClick(View view) {
        // Returns without acting when isClickAllowed() is false; otherwise it dispatches on the
        // view id set up in initViews.
        if (!isClickAllowed())
            return;
        switch (view.getId()) {
            case R.id.holder_video_resolution:
                showResolutionDialog();
                break;
            case R.id.holder_video_quality:
                showVideoQualityDialog();
                break;
            case R.id.holder_video_framerate:
                showFrameRateDialog();
                break;
            case R.id.holder_record_audio:
                toggleRecordAudio();
                break;
            // The row and its label both open the shake dialog.
            case R.id.holder_shake_phone:
            case R.id.tv_shake_phone:
                showShakeDialog();
                break;
            case R.id.holder_timer:
                showCountdownDialog();
                break;
            case R.id.holder_feedback:
                openFeedback();
                break;
            case R.id.holder_rate:
                rateApp();
                break;
            case R.id.holder_promotion_ads:
                clearPromotionView();
                break;
            case R.id.holder_show_touch:
                showTouchDialog();
                break;
            case R.id.holder_share_app:
                ShareHelper.shareApp(context);
                break;
            case R.id.holder_more_app:
                ShareHelper.openMoreApps(context);
                break;
            case R.id.holder_language:
                new LanguageDialog(context, null).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        // Refreshes free space on each return to the screen, since recordings may have been added
        // or removed meanwhile.
        super.onResume();
        updateStorageMemory();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Registration is paired with the unregister in onStop. Any exception, such as one
            // from registering twice, is swallowed.
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Stops event delivery while the fragment is not visible; onStart registers again and
            // receives the sticky event.
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Binding must come first, because initViews and updateSettingValues write to the bound
        // fields and would find them null otherwise.
        ButterKnife.bind(this, view);
        initViews();
        updateSettingValues();
        return view;
    }
}
