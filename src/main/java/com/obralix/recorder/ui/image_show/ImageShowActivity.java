/*
 * Full-screen viewer that pages through stored images and offers share, delete and edit on the one
 * shown. onCreate sets the window flags, binds views and builds the ImagePagerAdapter for the
 * presenter. handleIntent then asks the presenter to load either all images or one image by path.
 * Scrolling keeps currentImage and the toolbar title in step, the action buttons pass currentImage
 * to the presenter, and a tap on the image toggles the toolbar and action row.
 */
package com.obralix.recorder.ui.image_show;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.ToastUtils;
import com.obralix.recorder.base.BaseActivity;
import com.obralix.recorder.base.BasePresenter;
import com.obralix.recorder.common.IntentKeys;
import com.obralix.recorder.model2.MediaItem;
import com.obralix.recorder.ui.base.view.TouchImageView;
import com.obralix.recorder.util.DialogUtils;
import com.obralix.recorder.util.ViewAnimator;
import com.obralix.screen.recorder.R;

import java.util.ArrayList;

public class ImageShowActivity extends BaseActivity<ImageShowPresenterImpl>
        implements ImageShowView, ImagePagerAdapter.OnImageTapListener{

    @BindView(R.id.pager_imageshow)
    ViewPager mViewPager;

    @BindView(R.id.tb_imageshow)
    Toolbar mToolbar;

    @BindView(R.id.ll_action)
    ViewGroup mActionView;

    @BindView(R.id.btnActionShare)
    ViewGroup mBtnShare;

    @BindView(R.id.btnActionDelete)
    ViewGroup mBtnDelete;

    @BindView(R.id.btnActionEdit)
    ViewGroup mBtnActionEdit;

    @BindView(R.id.fr_bottom_banner)
    ViewGroup frBottomBanner;

    @BindView(R.id.pb_progress)
    View mProgressBar;


    /**
     * Toggled on each image tap; starting true means the first tap hides the bars.
     */
    private boolean isToolbarVisible = true;
    private String filePath;
    private boolean singleImageMode;

    /**
     * Set from the pager while it scrolls and read by every action button. It stays null until a
     * scroll reports an image.
     */
    private MediaItem currentImage;
    ImagePagerAdapter imageAdapter;
    /**
     * Shared with the adapter by reference, so the adapter's setImage fills this same list.
     */
    ArrayList<MediaItem> images = new ArrayList<>();


    @Override
    protected ViewGroup getBannerContainer() {
        return frBottomBanner;
    }

    @Override
    protected BasePresenter createPresenter() {
        return new ImageShowPresenterImpl(this);
    }

    public void initViews() {
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setElevation(3.0F);

        imageAdapter = new ImagePagerAdapter(this, images, this);
        mViewPager.setAdapter(imageAdapter);
        // The presenter needs the adapter before handleIntent starts any load that reads or fills
        // it.
        presenter.setImageAdapter(imageAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a swipe, position is the page at the left edge, so the title follows the
                // page being dragged. Past the list end getImageAt returns null and the old title
                // stays.
                MediaItem item = presenter.getImageAt(position);
                if (item != null) {
                    currentImage = item;
                    getSupportActionBar().setTitle(item.getName());
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public boolean shouldBindService() {
        return true;
    }

    /**
     * hideLoading hides the progress bar and hideMessage below shows it. The presenter shows it
     * when a load starts and hides it shortly after the pager is filled.
     */
    @Override
    public void hideLoading() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    public void setBarsVisible(boolean visible) {
        if (visible) {
            ViewAnimator.slideUpReverse(mToolbar);
            ViewAnimator.slideUp(mActionView);
        } else {
            ViewAnimator.slideDownReverse(mToolbar);
            ViewAnimator.slideDown(mActionView);
        }
    }

    @Override
    public void hideMessage() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public ImagePagerAdapter getImageAdapter() {
        return imageAdapter;
    }

    //==============Action Handle
    @OnClick({R.id.btnActionShare, R.id.btnActionDelete, R.id.btnActionEdit})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnActionShare: {
                // Sharing is skipped while no image has been reported by the pager.
                if (currentImage != null) {
                    setKeepServiceAlive(true);
                    presenter.shareImage(currentImage);
                }
                break;
            }
            case R.id.btnActionDelete: {
                // The lambda reads currentImage when the user confirms, not when the dialog opens.
                // A null image makes the presenter report a failed delete.
                DialogUtils.showConfirmDialog(ImageShowActivity.this, getString(R.string.do_you_want_delete_this_image),
                        (dialog, which) -> presenter.deleteImage(currentImage), null);

                break;
            }
            case R.id.btnActionEdit: {
                // finish does not stop this method, so the editor is still launched on the next
                // line.
                finish();
                presenter.openEditor(currentImage);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, hence this order.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_image_show);

        // Views must be bound before initViews uses mToolbar and mViewPager.
        ButterKnife.bind(this);
        initViews();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);

    }

    private void handleIntent(Intent intent) {
        // Without the single-image flag, every image is loaded and the pager moves to filePath,
        // landing on the first page when the path is missing or not found. In single mode a
        // missing path loads nothing.
        filePath = intent.getStringExtra(IntentKeys.IMAGE_PATH_INTENT);
        singleImageMode = intent.getBooleanExtra(IntentKeys.IMAGE_SINGLE_INTENT, false);
        if (!singleImageMode) {
            presenter.reloadImages(filePath);
        } else {
            if (filePath != null) {
                presenter.showImageByPath(filePath);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public ViewPager getViewPager() {
        return mViewPager;
    }

    @Override
    public void showDeleteFail() {
        ToastUtils.showShort(activityContext.getString(R.string.delete_image_fail));
    }

    @Override
    public void onAllImagesDeleted() {
        finish();
    }

    @Override
    public void showDeleteSuccess() {
        ToastUtils.showShort(activityContext.getString(R.string.delete_image_success));
    }

    @Override
    public void onImageTap(TouchImageView view, MediaItem image) {
        isToolbarVisible = !isToolbarVisible;
        setBarsVisible(isToolbarVisible);
    }
}
