package com.obralix.recorder.ui.share;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.SizeUtils;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.obralix.recorder.base.BaseFragment;
import com.obralix.recorder.base.BasePresenter;
import com.obralix.recorder.common.IntentKeys;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.util.DateUtils;
import com.obralix.recorder.util.DeviceUtils;
import com.obralix.recorder.util.ShareUtils;
import com.obralix.recorder.util.VideoUtils;
import com.obralix.recorder.ui.edit_video.EditVideoActivity;
import com.obralix.recorder.ui.video_player.VideoPlayerActivity;
import com.obralix.screen.recorder.R;

import java.util.List;
import java.util.Objects;

public class ShareFragment extends BaseFragment {

    @BindView(R.id.img_video_thumb)
    ImageView mIvVideoThumb;
    @BindView(R.id.tv_video_duration)
    TextView tvVideoDuration;
    @BindView(R.id.tv_video_name)
    TextView mTvVideoName;
    @BindView(R.id.tv_video_meta)
    TextView mTvVideoMeta;
    @BindView(R.id.imgOption)
    View imgOption;
    @BindView(R.id.holder_video)
    View holderVideo;
    @BindView(R.id.holder_share)
    LinearLayout mHolderShare;

    /**
     * Null until onCreate finds a non-empty "video_data" string; every view and click path
     * afterward reads its path.
     */
    private CropEffect videoModel;

    /**
     * Rebuilds the share row from scratch, so calling it again never stacks icons. Each resolving
     * activity takes one slot in query order: slots 0–2 show that app's icon, slot 3 shows a
     * generic apps drawable, and the loop stops before a fifth. With only two matching apps, the
     * row holds those two icons and no chooser slot.
     */
    private void showShareTargets() {
        mHolderShare.removeAllViews();

        PackageManager pm = getActivity().getPackageManager();
        Intent sharingIntent = new Intent(Intent.ACTION_SEND, null);
        sharingIntent.setType("video/*");

        List<ResolveInfo> resInfo = pm.queryIntentActivities(sharingIntent, 0);
        // One params object is shared by every icon: full width, 48dp tall, weight 1.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                SizeUtils.dp2px(48));
        layoutParams.weight = 1;
        int index = 0;
        // The first three apps share directly; the fourth slot opens the full chooser
        for (ResolveInfo ri : resInfo) {
            if (index == 4) {
                break;
            }

            ApplicationInfo applicationInfo = ri.activityInfo.applicationInfo;
            ImageView item = new ImageView(getActivity());
            item.setMaxHeight(SizeUtils.dp2px(48));
            item.setImageDrawable(index == 3 ? ContextCompat.getDrawable(getActivity(), R.drawable.ic_apps_grey_500_48dp) : applicationInfo.loadIcon(pm));
            item.setLayoutParams(layoutParams);
            if (index == 3) {
                // The fourth slot ignores its own resolved app and hands the path to
                // ShareUtils.shareFileDefault.
                item.setOnClickListener(v -> ShareUtils.shareFileDefault(getActivity(), videoModel.getPath()));
            } else {
                // All direct icons share one Intent, so each tap first sets its own app's package,
                // then adds the read grant and the stream extra before launching. The URI is built
                // at tap time from videoModel's path.
                item.setOnClickListener(v -> {
                    sharingIntent.setPackage(applicationInfo.packageName);
                    Uri uriPathVideo = ShareUtils.toShareUri(getActivity(), videoModel.getPath());
                    sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, uriPathVideo);
                    startActivity(sharingIntent);
                });
            }
            mHolderShare.addView(item);
            index++;
        }
    }

    @SuppressLint("SetTextI18n")
    private void bindVideoInfo() {
        imgOption.setVisibility(View.GONE);
        Glide.with(context)
                .load(videoModel.getPath())
                .apply(DeviceUtils.defaultImageOptions())
                .into(mIvVideoThumb);

        tvVideoDuration.setText(DateUtils.formatClock(videoModel.getDurationValue()));
        mTvVideoName.setText(videoModel.getName());
        String formattedSize = VideoUtils.formatFileSize(videoModel.getSize());
        String formattedDate = DateUtils.formatDate(videoModel.getTimeCreate());
        // The meta line reads size, a separator character, then creation date, each formatted by
        // VideoUtils or DateUtils.
        mTvVideoMeta.setText(formattedSize + " \uff65 " + formattedDate);
    }

    /**
     * The Bundle should carry the video JSON under "video_data", which onCreate reads.
     */
    public static ShareFragment newInstance(Bundle args) {
        ShareFragment fragment = new ShareFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frm_share_video, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gson jsonConverter = new Gson();
        // getArguments() is dereferenced directly, so the fragment must be created with a Bundle,
        // as newInstance does.
        String videoJson = getArguments().getString("video_data");
        Log.e("ShareFragment", "videoJson :" + videoJson);
        if (!TextUtils.isEmpty(videoJson)) {
            videoModel = jsonConverter.fromJson(videoJson, CropEffect.class);
        }
    }

    /**
     * The host must be an EditVideoActivity: any other activity makes the cast throw, and a
     * detached fragment makes requireNonNull throw.
     */
    @OnClick(R.id.iv_back)
    public void close() {
        ((EditVideoActivity) Objects.requireNonNull(getActivity())).discardAndFinish();
    }


    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing player in the task; the
     * editor is then finished right after the player starts.
     */
    @OnClick(R.id.holder_video)
    public void onVideoClick() {
        Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(IntentKeys.VIDEO_PATH_INTENT, videoModel.getPath());
        intent.putExtra(IntentKeys.VIDEO_SINGLE_INTENT, true);
        startActivity(intent);
        ((EditVideoActivity) Objects.requireNonNull(getActivity())).discardAndFinish();
    }

    /**
     * Runs after ButterKnife.bind in onCreateView, so the bound views exist when bindVideoInfo and
     * showShareTargets fill them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e("ShareFragment", (videoModel == null ? "null" : videoModel.toString()));
        bindVideoInfo();
        showShareTargets();
    }

    /**
     * No presenter backs this screen; all work happens in the lifecycle callbacks and click
     * handlers above.
     */
    @Override
    protected BasePresenter createPresenter() {
        return null;
    }
}
