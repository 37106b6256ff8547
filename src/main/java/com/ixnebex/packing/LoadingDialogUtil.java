/*
 * One loading Dialog is shared through a singleton: show builds a non-cancelable dialog from the
 * layout with optional text, and close dismisses it and clears the field so the next show builds a
 * new one.
 */
package com.ixnebex.packing;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * 加载中弹窗，同一时间只显示一个
 */
public class LoadingDialogUtil {

    private static final LoadingDialogUtil INSTANCE = new LoadingDialogUtil();
    private Dialog dialog;

    public static LoadingDialogUtil getInstance() {
        return INSTANCE;
    }

    public void showLoadingDialog(Context context, String message) {
        // A show call while one dialog is visible is ignored, even if it brings a new message or
        // context.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new Dialog(context, R.style.dialogStyle);
        dialog.setContentView(R.layout.dialog_loading);
        dialog.setCancelable(false);
        if (!TextUtils.isEmpty(message)) {
            ((TextView) dialog.findViewById(R.id.dialog_loading_text)).setText(message);
        }
        dialog.show();
    }

    public void closeLoadingDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
