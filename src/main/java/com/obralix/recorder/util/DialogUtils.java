/*
 * Builds and shows the app's dialogs: MaterialDialog and AppCompat AlertDialog variants for
 * warnings, confirmations and messages, a plain Dialog for deletion that can draw as an overlay,
 * and a small anchored popup menu. showWarningDialog and buildConfirmDialog return a dialog the
 * caller must still show; every other method that returns a dialog has already shown it.
 */
package com.obralix.recorder.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.SizeUtils;
import com.obralix.recorder.ui.ui.float_view.WindowContainer;
import com.obralix.screen.recorder.R;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DialogUtils {

    /**
     * The OK button runs okListener, if any, and then opens this app's system settings page, so
     * the callback fires before the screen changes. A Cancel button is added only when
     * cancelListener is non-null.
     */
    public static MaterialDialog showWarningDialog(Context context, int content, MaterialDialog.SingleButtonCallback okListener, MaterialDialog.SingleButtonCallback cancelListener) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.canceledOnTouchOutside(true);
        builder.title(R.string.title_warning);
        builder.content(content);
        builder.positiveText(R.string.action_ok);
        builder.onPositive((dialog, which) -> {
            if (okListener != null)
                okListener.onClick(dialog, which);
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package" scheme Uri with this app's package name selects which app's details the
            // settings screen shows.
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(intent);
        });
        builder.cancelable(false);
        if (cancelListener != null) {
            builder.negativeText(R.string.cancel);
            builder.onNegative(cancelListener);
        }
        return builder.build();
    }

    /**
     * With autoDismiss off, pressing a button does not close the dialog, so the callbacks must
     * dismiss it. The title and each button are added only for non-empty text; a null or empty
     * label leaves that button out along with its callback.
     */
    public static MaterialDialog buildConfirmDialog(Context context, String title, String content, String positive, String negative,
                                         MaterialDialog.SingleButtonCallback positiveCallback, MaterialDialog.SingleButtonCallback negativeCallback) {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.canceledOnTouchOutside(true);
        builder.content(content);
        builder.autoDismiss(false);
        if (!TextUtils.isEmpty(title)) {
            builder.title(title);
        }
        builder.content(content);
        if (!TextUtils.isEmpty(positive)) {
            builder.positiveText(positive);
            builder.onPositive(positiveCallback);
        }
        if (!TextUtils.isEmpty(negative)) {
            builder.negativeText(negative);
            builder.onNegative(negativeCallback);
        }
        return builder.build();
    }

    /**
     * A null or empty message falls back to the delete-selected-videos prompt. The dialog can't be
     * cancelled by back or outside taps, so one of the two buttons must close it.
     */
    public static AlertDialog showConfirmDialog(Context context, String message, DialogInterface.OnClickListener positiveCallback, DialogInterface.OnClickListener negativeCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(TextUtils.isEmpty(message) ? context.getString(R.string.do_you_want_delete_videos_selected) : message);
        builder.setCancelable(false);
        // Yes dismisses before calling back, while Cancel calls back first and dismisses after;
        // callbacks that reopen dialogs see this order.
        builder.setPositiveButton(context.getString(R.string.action_yes), (dialog, which) -> {
            dialog.dismiss();
            if (positiveCallback != null) {
                positiveCallback.onClick(dialog, which);
            }
        });
        builder.setNegativeButton(context.getString(R.string.action_cancel), (dialog, which) -> {
            if (negativeCallback != null) {
                negativeCallback.onClick(dialog, which);
            }
            dialog.dismiss();
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * An anchored list popup whose rows come from maps keyed "title" and "icon"; show binds those
     * keys to android.R.id.text1 and R.id.icon in item_popup_menu, so the keys must stay in step
     * with that mapping.
     */
    public static class PopupMenu {
        private List<HashMap<String, Object>> items = new ArrayList<>();
        ListPopupWindow popupWindow;

        public void addItem(String title, int icon) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("title", title);
            map.put("icon", icon);
            items.add(map);
        }

        /**
         * Each call makes a new ListPopupWindow and replaces the stored reference, 170 dp wide and
         * modal, so taps outside go to the popup first.
         */
        public void show(Context context, View anchor, final AdapterView.OnItemClickListener listener) {
            popupWindow = new ListPopupWindow(context);
            SimpleAdapter simpleAdapter = new SimpleAdapter(context, items, R.layout.item_popup_menu,
                    new String[]{"title", "icon"},
                    new int[]{android.R.id.text1, R.id.icon});
            popupWindow.setAnchorView(anchor);
            popupWindow.setModal(true);
            popupWindow.setAdapter(simpleAdapter);
            popupWindow.setContentWidth(SizeUtils.dp2px(170));
            popupWindow.setOnItemClickListener(listener);
            popupWindow.show();
        }

        /**
         * Does nothing when show was never called; otherwise hides a visible popup and clears the
         * list selection.
         */
        public void dismiss() {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            if (popupWindow != null) {
                popupWindow.clearListSelection();
            }
        }
    }


    /**
     * Shows at once and returns the dialog. With overlay permission the window takes an overlay
     * type so it can appear over other apps: TYPE_APPLICATION_OVERLAY from Android O, which
     * introduced it, and TYPE_PHONE before. Without permission it stays an ordinary window, which
     * needs an Activity context.
     */
    public static Dialog showDeleteDialog(Context context, String message, final DialogInterface.OnClickListener callback) {
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (WindowContainer.canDrawOverlays(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
            }
        }
        dialog.setContentView(R.layout.layout_delete);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        TextView msg = dialog.findViewById(R.id.message);
        msg.setText(message);
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        final View btnDelete = dialog.findViewById(R.id.btn_delete);
        // Delete dismisses first, then calls back with the delete button's view id as the which
        // argument.
        btnDelete.setOnClickListener(v -> {
            dialog.dismiss();
            if (callback != null) {
                callback.onClick(dialog, btnDelete.getId());
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Shown immediately with one OK button; a tap outside also closes it.
     */
    public static MaterialDialog showMessageDialog(Context context, String content) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.canceledOnTouchOutside(true);
        builder.positiveText(context.getString(R.string.action_ok));
        builder.content(content);
        return builder.show();
    }

    /**
     * Shown immediately and cancelable; the single button only dismisses.
     */
    public static AlertDialog showAlertDialog(Context context, String title, String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setMessage(content);
        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> dialog.dismiss());
        return builder.show();
    }
}
