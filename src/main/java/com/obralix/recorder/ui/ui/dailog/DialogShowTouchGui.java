/*
 * Full-screen, untitled dialog that shows the fragment's tag as its title and plays three GIFs
 * from the app's assets, with a back icon that closes it. The window style is set in onCreate and
 * the window flags in onCreateDialog, both before onCreateView inflates the content. onViewCreated
 * then fills the bound views.
 */
package com.obralix.recorder.ui.ui.dailog;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.obralix.screen.recorder.R;

public class DialogShowTouchGui extends DialogFragment {
    @BindView(R.id.tv_title)
    TextView textView;

    @BindView(R.id.gif_one)
    ImageView mGifOne;

    @BindView(R.id.gif_two)
    ImageView mGifTwo;


    @BindView(R.id.gif_three)
    ImageView mGifThree;

    /**
     * The title comes from the tag passed to show, so callers supply it there.
     */
    public static DialogShowTouchGui newInstance() {
        return new DialogShowTouchGui();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frm_web_view, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, before onCreateDialog builds the dialog, so the theme applies to it.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light);
    }

    @OnClick(R.id.iv_back)
    public void closeFrm() {
        this.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar and makes the window fill the screen with the status bar hidden.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        textView.setText(getTag());
        // Glide.with(this) ties each load to this fragment's lifecycle, so loads stop when it is
        // destroyed.
        RequestBuilder<GifDrawable> gifDrawableRequestBuilder = Glide.with(this).asGif();
        gifDrawableRequestBuilder.load(Uri.parse("file:///android_asset/html/FAQ_files/open_develop_options.gif"));
        gifDrawableRequestBuilder.into(mGifOne);


        RequestBuilder<GifDrawable> gifDrawableRequestBuilderTwo = Glide.with(this).asGif();
        gifDrawableRequestBuilderTwo.load(Uri.parse("file:///android_asset/html/FAQ_files/toggle_function.gif"));
        gifDrawableRequestBuilderTwo.into(mGifTwo);


        RequestBuilder<GifDrawable> gifDrawableRequestBuilderThree = Glide.with(this).asGif();
        gifDrawableRequestBuilderThree.load(Uri.parse("file:///android_asset/html/FAQ_files/display_develop_options.gif"));
        gifDrawableRequestBuilderThree.into(mGifThree);
    }
}
