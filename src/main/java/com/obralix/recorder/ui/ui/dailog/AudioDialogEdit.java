/*
 * Dialog for editing one background music clip, built through newInstance with a MusicSnippet.
 * Once the view exists, it fills its controls from that snippet and tracks the range picked on
 * BGMRangePickView. On confirm it hands the range, both volumes and the loop flag to the
 * EditListener. Seek bar progress p stands for volume 2p/100, so 50 means 1.0. Without
 * setListener, the buttons do nothing beyond the equal-range check.
 */
package com.obralix.recorder.ui.ui.dailog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.ToastUtils;
import com.obralix.recorder.edit.model.MusicSnippet;
import com.obralix.recorder.ui.ui.tool.music.editaudio.AudioTimeFormat;
import com.obralix.recorder.ui.ui.tool.music.editaudio.BGMRangePickView;
import com.obralix.recorder.ui.ui.tool.toolview.SwitchButton;
import com.obralix.screen.recorder.R;

public class AudioDialogEdit extends DialogFragment {

    private static final String ARG_MUSIC_SNIPPET_OBJECT = "ARG_MUSIC_SNIPPET_OBJECT";

    /**
     * The snippet travels in the arguments bundle so it survives the fragment being recreated;
     * onCreate requires it.
     */
    public static AudioDialogEdit newInstance(MusicSnippet snippet) {
        AudioDialogEdit dialog = new AudioDialogEdit();
        Bundle args = new Bundle();
        args.putParcelable(ARG_MUSIC_SNIPPET_OBJECT, snippet);
        dialog.setArguments(args);
        return dialog;
    }

    private AudioDialogEdit.EditListener listener;
    private MusicSnippet musicSnippet;
    /**
     * Copied from the snippet in onViewCreated, then overwritten by each range picker change; done
     * casts both to int.
     */
    private long rangeStart = 0;
    private long rangeEnd = 0;
    private AudioTimeFormat timeFormatter;

    @BindView(R.id.tv_music_title)
    TextView tvMusicTitle;
    @BindView(R.id.tv_music_position)
    TextView tvMusicPosition;
    @BindView(R.id.bgm_range_panel)
    BGMRangePickView bgmRangePickView;
    @BindView(R.id.bgm_music_seekbar)
    SeekBar seekBarMusic;
    @BindView(R.id.bgm_audio_seekbar)
    SeekBar seekBarAudio;
    @BindView(R.id.bgm_loop_switch)
    SwitchButton swLoop;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(ARG_MUSIC_SNIPPET_OBJECT)) {
            musicSnippet = bundle.getParcelable(ARG_MUSIC_SNIPPET_OBJECT);
        } else {
            // A missing snippet fails here, before onViewCreated reads its fields.
            throw new NullPointerException("missing param");
        }
        timeFormatter = new AudioTimeFormat(AudioTimeFormat.TimeUnit2.MS);
    }

    @OnClick(R.id.neg_btn)
    public void delete() {
        if (listener != null) {
            // Dismisses before notifying, so the listener runs with the dialog already closing.
            dismiss();
            listener.onDelete();
        }
    }

    @OnClick(R.id.pos_btn)
    public void done() {
        // An empty range is refused with a toast and the dialog stays open.
        if(rangeStart == rangeEnd){
            ToastUtils.showShort(getString(R.string.msg_alert_music_start_end_time_equal));
            return;
        }
        if (listener != null) {
            // Maps progress back to volume as 2 × progress / 100; e.g. 75 gives 1.5.
            float musicVolume = 2f * seekBarMusic.getProgress() / 100;
            float audioVolume = 2f * seekBarAudio.getProgress() / 100;
            dismiss();
            listener.onDone((int) rangeStart, (int) rangeEnd, musicVolume, audioVolume, swLoop.isChecked());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Releases the range picker on every dismiss; the null check covers a dismiss with no
        // bound view.
        if (bgmRangePickView != null) {
            bgmRangePickView.release();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Widens the window to full screen width while its height follows the content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.layout_bgm_edit_audio, container, false);
        // Fills the annotated fields from the inflated view; they are null until this runs.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rangeStart = musicSnippet.musicStartTime;
        rangeEnd = musicSnippet.musicEndTime;
        swLoop.setChecked(musicSnippet.looper, false);
        bgmRangePickView.setMusicSnippetInfo(musicSnippet);
        bgmRangePickView.setChangeRanger((rangeStart, rangeEnd) -> {
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
        });
        // Inverse of the mapping in done: volume / 2 × 100, so 1.0 becomes 50 and 2.0 becomes 100.
        int musicProgress = (int) (musicSnippet.musicVolume / 2 * 100);
        int audioProgress = (int) (musicSnippet.audioVolume / 2 * 100);
        seekBarMusic.setProgress(musicProgress);
        seekBarAudio.setProgress(audioProgress);

        tvMusicTitle.setText(musicSnippet.musicName);
        String positionLbl = getString(R.string.lbl_position);
        String fromTime = timeFormatter.format(musicSnippet.positionLeft);
        String endTime = timeFormatter.format(musicSnippet.positionRight);
        tvMusicPosition.setText(positionLbl + " " + fromTime + " - " + endTime);

        seekBarMusic.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the music bar drives a live preview, setting the picker's volume to
                // progress / 100.
                float volume = progress / 100f;
                if (bgmRangePickView != null) {
                    bgmRangePickView.setVolume(volume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * The listener is a plain field, not kept in the arguments, so a recreated dialog has none
     * until this is called again.
     */
    public void setListener(AudioDialogEdit.EditListener listener) {
        this.listener = listener;
    }

    /**
     * onDone receives the range truncated to int, volumes on the 2 × progress / 100 scale, and the
     * loop switch state.
     */
    public interface EditListener {
        public void onDelete();

        public void onDone(int rangeStart, int rangeEnd, float musicVolume, float videoVolume, boolean isLoop);
    }
}
