/*
 * Runs the main tabbed screen. On create it binds views, stores the display rotation in
 * AppManager, and then either starts the splash, ad and progress-controller path or goes straight
 * to onSplashDone. It builds the three-tab ViewPager once write-storage permission is held.
 * onCreate, onResume and the permission result can all reach setupViewPager, and its pagerAdapter
 * null check keeps the pager to one build. Back presses pass popup, selection and back-stack
 * checks before reaching MainPresenter.onExitRequested, which calls back into confirmExit.
 * fakeProgressController is null unless the ad path ran, so every lifecycle hook checks it before
 * pausing or resuming.
 */
package com.obralix.recorder.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;
import com.obralix.lib.RateManager;
import com.obralix.recorder.BuildFlags;
import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.model.NamedBundle;
import com.obralix.recorder.base.BaseActivity;
import com.obralix.recorder.base.BasePresenter;
import com.obralix.recorder.ui.main.adapter.MainPagerAdapter;
import com.obralix.recorder.ui.tab_images.ImagesFragment;
import com.obralix.recorder.ui.tab_videos.VideosFragment;
import com.obralix.recorder.util.DeviceUtils;
import com.obralix.recorder.util.DialogUtils;
import com.obralix.recorder.util.RateAppHelper;
import com.obralix.recorder.ads.AdCache;
import com.obralix.recorder.ads.AdFactory;
import com.obralix.recorder.ads.AdsController;
import com.obralix.recorder.ads.BannerAd;
import com.obralix.lib.LocaleHelper;
import com.obralix.screen.recorder.R;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.Observer;

public class MainActivity extends BaseActivity<MainPresenter> implements MainView {
    /**
     * Set from outside through setPopupShowing; while true, onBackPressed posts a
     * close_popup_event and does nothing else.
     */
    private boolean popupShowing;
    @BindView(R.id.fr_bottom_banner)
    FrameLayout frBottomBanner;
    @BindView(R.id.fr_splash)
    FrameLayout frSplash;
    @BindView(R.id.fr_fake_progress)
    FrameLayout frFakeProgress;
    @BindView(R.id.viewPager)
    ViewPager mViewPager;
    @BindView(R.id.tabLayout)
    TabLayout mTabLayout;
    @BindView(R.id.llTabBar)
    LinearLayout mTabBar;
    @BindView(R.id.viewTabAds)
    View viewTabAds;

    /**
     * Indexed by tab position 0 to 2 in setupViewPager, so the order here decides which icon each
     * page's tab gets.
     */
    private int tabIcons[] = new int[]{
            R.drawable.ic_tab_video,
            R.drawable.ic_tab_image,
            R.drawable.ic_tab_settings
    };

    /**
     * Created again in each of onStoragePermissionGranted and requestStoragePermission; it is only
     * used for isGranted and request.
     */
    private com.tbruyelle.rxpermissions2.RxPermissions permissionHelper;
    private MainPagerAdapter pagerAdapter;
    private AlertDialog exitDialog;
    private BannerAd exitBanner;
    /**
     * Non-null only after initAds took the BuildFlags.IS_DEBUG branch; confirmExit and the pause
     * and resume hooks branch on that.
     */
    private AdsController fakeProgressController;

    /**
     * Reached from the non-ad branch of initAds or from onAdFailed. It hides the splash and asks
     * for storage permission. The rate dialog may then appear, and only its positive button is
     * forwarded to RateAppHelper.handlePositive.
     */
    private void onSplashDone() {
        frSplash.setVisibility(View.GONE);
        requestStoragePermission();
        if (RateAppHelper.shouldShowDialog(this, true)) {
            RateAppHelper.showDialog(this, (dialog, which) -> {
                if (which == com.afollestad.materialdialogs.DialogAction.POSITIVE) {
                    RateAppHelper.handlePositive(this);
                }
            });
        }
    }

    @Override
    public void hideSplash() {
        if (frSplash != null) {
            frSplash.setVisibility(View.GONE);
            // Unlike onSplashDone, this path neither requests storage permission nor offers the
            // rate dialog; it passes 1000 to postTryOverlay, where Splash passes 0.
            postTryOverlay(1000);
        }
    }

    private void exitApp() {
        // Runs 150 ms after the exit dialog's dismiss call; finishAffinity then finishes this
        // activity and those below it in the task that share its affinity.
        new Handler().postDelayed(() -> finishAffinity(), 150);
    }

    /**
     * Only when BuildFlags.IS_DEBUG is set do the splash, ads and progress controller run.
     * Otherwise fakeProgressController stays null, so an exit request goes straight to the dialog.
     */
    private void initAds() {
        if (BuildFlags.IS_DEBUG) {
            frSplash.setVisibility(View.VISIBLE);
            MobileAds.initialize(activityContext, getString(R.string.admob_app_id));
            // The activity itself is passed as the callback, which MainView makes an
            // AdsController.AdsCallback.
            fakeProgressController = new AdsController(getActivityContext(), frFakeProgress, this);
            fakeProgressController.start();
            // exitBanner exists only 2000 ms later, so an exit dialog opened before then
            // attaches a null banner.
            new Handler().postDelayed(() -> {
                exitBanner = new BannerAd();
                exitBanner.load(activityContext, null);
            }, 2000);
        } else {
            onSplashDone();
        }
    }

    @Override
    public void onAdFailed() {
        // An ad failure ends up where the non-ad branch of initAds goes, so the splash is hidden
        // and permission is requested.
        onSplashDone();
    }

    @Override
    public void confirmExit() {
        // Called by the presenter only when the exit dialog flag is enabled; with the controller
        // present its show() replaces the dialog.
        if (fakeProgressController != null) {
            fakeProgressController.show();
        } else {
            showExitDialog();
        }
    }

    @Override
    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_exit_app);

        View view = getLayoutInflater().inflate(R.layout.dialog_exit_app, null);
        RelativeLayout llAdsContainerExit = view.findViewById(R.id.ll_ads_container_exit);

        AdFactory.attachBanner(llAdsContainerExit, exitBanner != null ? exitBanner.getAdView() : null);
        CheckBox cbNeverShowAgain = view.findViewById(R.id.cb_never_show_again);
        cbNeverShowAgain.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The stored value is the inverse of the box: checking it turns exit dialogs off and
            // unchecking turns them back on. MainPresenterImpl reads this flag to choose between
            // confirmExit and finishing directly.
            AppManager.getInstance().getStorage().setExitDialogEnabled(!isChecked);
        });
        builder.setView(view);
        builder.setPositiveButton(R.string.action_yes, (dialog, which) -> {
            // exitDialog is assigned by create() below before the dialog is shown, so it is set by
            // the time a button can be clicked.
            exitDialog.dismiss();
            exitApp();
        });
        // Cancel only closes the dialog; the activity keeps running.
        builder.setNegativeButton(R.string.action_cancel, (dialog, which) -> dialog.cancel());
        exitDialog = builder.create();
        exitDialog.show();
    }

    @OnClick({R.id.viewTabAds})
    public void openAds() {
        // Wired to viewTabAds clicks by MainActivity_ViewBinding; it clears the promotion view
        // that setupViewPager showed in that slot.
        clearPromotionView();
    }

    @Override
    protected ViewGroup getBannerContainer() {
        return frBottomBanner;
    }

    @Override
    protected BasePresenter createPresenter() {
        return new MainPresenterImpl<>(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppManager.getInstance().setLevel(getWindowManager().getDefaultDisplay().getRotation());
        ButterKnife.bind(this);
        // Records the resource locale's language in RateManager before initAds can lead to the
        // rate dialog or an exit request.
        RateManager.defaultLanguage = LocaleHelper.getLocale(getResources()).getLanguage();
        initAds();

        // Builds the pager now if permission is already held; otherwise a grant in
        // requestStoragePermission or a later onResume builds it.
        onStoragePermissionGranted();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request codes 113 or 114 touch the controller, and only while it
        // reports showing; it is then resumed and refreshed.
        if (requestCode == 113 || requestCode == 114) {
            if (fakeProgressController != null && fakeProgressController.isShowing()) {
                fakeProgressController.resume();
                fakeProgressController.refresh();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdCache.release();
        // Exceptions from either EventBus call are swallowed so teardown finishes after
        // AdCache.release.
        try {
            EventBus.getDefault().removeAllStickyEvents();
            EventBus.getDefault().unregister(this);
        } catch (Exception ignored) {
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Unregistering happens only in onDestroy, so a second onStart registers again; the
            // catch swallows the exception EventBus throws for a repeated registration.
            EventBus.getDefault().register(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paused in both onPause and onStop, and resumed in onResume, so it only advances while
        // the activity is in the foreground.
        if (fakeProgressController != null) {
            fakeProgressController.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fakeProgressController != null) {
            fakeProgressController.resume();
        }
        // Builds the pager on return if permission now exists and it was never built.
        if (DeviceUtils.hasStoragePermission(activityContext) && pagerAdapter == null) {
            presenter.onDetach();
            setupViewPager();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (fakeProgressController != null) {
            fakeProgressController.pause();
        }
    }


    private void onStoragePermissionGranted() {
        permissionHelper = new com.tbruyelle.rxpermissions2.RxPermissions(this);
        if (permissionHelper.isGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
            presenter.onDetach();
            setupViewPager();
        }
    }

    private void requestStoragePermission() {

        // onSplashDone can run from an ad callback that arrives late; this check keeps a destroyed
        // activity from starting a permission request.
        if (isDestroyed()) return;
        permissionHelper = new com.tbruyelle.rxpermissions2.RxPermissions(this);
        if (!permissionHelper.isGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
            // The service flags are set before the system prompt, and updateServiceState(false)
            // clears the state once an answer arrives.
            setKeepServiceAlive(true);
            updateServiceState(true);
            permissionHelper.request(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}).subscribe(new Observer<Boolean>() {
                @Override
                public void onSubscribe(io.reactivex.disposables.Disposable d) {

                }

                @Override
                public void onNext(Boolean granted) {
                    updateServiceState(false);
                    // A grant goes back through onStoragePermissionGranted, which builds the
                    // pager. A denial only shows a message, and the pager waits for onResume to
                    // see the permission.
                    if (granted) {
                        onStoragePermissionGranted();
                    } else {
                        DialogUtils.showMessageDialog(MainActivity.this,
                                getString(R.string.read_storage_permission_are_denied));
                    }
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    private void setupViewPager() {
        // Keeps the layout, the listener and the tab icons to a single setup, because three
        // callers can reach here.
        if (pagerAdapter != null) return;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        // The ads slot is a quarter of the screen width by 56 dp; on a 1080 px wide screen that is
        // 270 px wide.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 4, DeviceUtils.dpToPixels(this, 56));
        viewTabAds.setLayoutParams(params);
        showPromotionView(viewTabAds);

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        // A limit of 3 with three pages keeps every page alive while the user switches tabs.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (pagerAdapter != null) {
                    // Each newly selected page is refreshed through the adapter.
                    pagerAdapter.refreshFragment(position);
                }
            }
        });
        mTabLayout.setupWithViewPager(mViewPager);
        // getTabAt returns null if setupWithViewPager made fewer tabs than the index, so these
        // lines need the adapter to supply at least three pages.
        mTabLayout.getTabAt(0).setIcon(tabIcons[0]);
        mTabLayout.getTabAt(1).setIcon(tabIcons[1]);
        mTabLayout.getTabAt(2).setIcon(tabIcons[2]);
    }


    /**
     * Returns 0, the first tab, when the pager is not bound.
     */
    public int getCurrentTab() {
        if (mViewPager != null) {
            return mViewPager.getCurrentItem();
        }
        return 0;
    }

    /**
     * Order: ignored while the splash shows, then closes a popup, then clears a single selection
     * in the video or image tab, and only then exits or calls popBackStack().
     */
    @Override
    public void onBackPressed() {
        if (frSplash.isShown()) return;
        if (popupShowing) {
            EventBus.getDefault().post(new NamedBundle("close_popup_event"));
            return;
        }
        if (pagerAdapter != null && mViewPager != null) {
            // Only the current page's fragment is asked, and only a selection mode of 1 consumes
            // the press; the casts need page 0 to be a VideosFragment and page 1 an
            // ImagesFragment.
            if (mViewPager.getCurrentItem() == 0 && ((VideosFragment) pagerAdapter.getItem(0)).getSelectionMode() == 1) {
                ((VideosFragment) pagerAdapter.getItem(0)).cancelSelection();
                return;
            } else if (mViewPager.getCurrentItem() == 1 && ((ImagesFragment) pagerAdapter.getItem(1)).getSelectionMode() == 1) {
                ((ImagesFragment) pagerAdapter.getItem(1)).cancelSelection();
                return;
            }
        }
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // If there is no presenter, the press is consumed without exiting.
            if (presenter != null) {
                presenter.onExitRequested();
            }
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Only onBackPressed reads this flag, so callers must set it to false again after a popup
     * closes or back presses stay blocked.
     */
    public void setPopupShowing(boolean popupShowing) {
        this.popupShowing = popupShowing;
    }
}
