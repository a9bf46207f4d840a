/*
 * Turns each rename outcome reported by the presenter into dialog feedback. Name problems appear
 * as errors on the input field and leave the dialog open. A failed rename shows a toast and also
 * leaves it open. Only success hides the keyboard, dismisses the dialog and clears the fragment's
 * reference to it.
 */
package com.obralix.recorder.ui.tab_videos;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.obralix.screen.recorder.R;

class RenameDialogCallback implements VideosPresenterImpl.RenameCallback {
    final VideosFragment fragment;
    final EditText nameInput;
    final View dialogView;
    final DialogInterface dialog;

    RenameDialogCallback(VideosFragment fragment, EditText nameInput, View dialogView, DialogInterface dialog) {
        this.fragment = fragment;
        this.nameInput = nameInput;
        this.dialogView = dialogView;
        this.dialog = dialog;
    }

    @Override
    public void onNameExists() {
        nameInput.setError(fragment.getString(R.string.file_name_already_exist));
    }

    @Override
    public void onNameEmpty() {
        nameInput.setError(fragment.getString(R.string.data_empty));
    }

    @Override
    public void onRenameFailed() {
        ToastUtils.showShort(fragment.context.getString(R.string.message_rename_fail));
    }

    @Override
    public void onRenameSuccess() {
        ToastUtils.showShort(fragment.context.getString(R.string.message_rename_success));
        KeyboardUtils.hideSoftInput(dialogView);
        dialog.dismiss();
        // Cleared after dismissal so the fragment no longer holds the closed dialog.
        fragment.renameDialog = null;
    }

    @Override
    public void onInvalidName() {
        nameInput.setError(fragment.getString(R.string.input_text_contain_invalid_character));
    }
}
