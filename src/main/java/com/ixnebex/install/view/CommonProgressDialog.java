/*
 * A ProgressDialog subclass whose only constructor passes the context straight to ProgressDialog,
 * adding no behaviour of its own.
 */
package com.ixnebex.install.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 下载更新包的进度弹窗
 */
public class CommonProgressDialog extends ProgressDialog {

    public CommonProgressDialog(Context context) {
        super(context);
    }
}
