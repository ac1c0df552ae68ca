/*
 * Gives every screen one loading dialog and the network error toasts. The dialog is created on the
 * first show and reused afterwards. Each later show call only resets its text, whether it can be
 * cancelled and its key listener.
 */
package com.bravofen.base;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import com.bravofen.custom.LoadingDailog;
import com.bravofen.exception.WebDataException;
import com.bravofen.util.ToolKits;

/**
 * Base of the app's screens: one loading dialog and the network error toasts.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private LoadingDailog mLoadingDialog;

    public void showLoadingDialog() {
        showLoadingDialog("加载中", true);
    }

    public void showLoadingDialog(String msg, boolean cancelable) {
        showLoadingDialog(msg, cancelable, null);
    }

    public void showLoadingDialog(String msg, boolean cancelable, DialogInterface.OnKeyListener onKeyListener) {
        // Created on the first show only; every later call reuses this instance.
        if (mLoadingDialog == null) {
            mLoadingDialog = ToolKits.createLoadingDialog(this, msg);
        }
        mLoadingDialog.setText(msg);
        mLoadingDialog.setCancelable(cancelable);
        // Because the dialog is reused, passing null here clears a key listener left over from an
        // earlier call.
        mLoadingDialog.setOnKeyListener(onKeyListener);
        mLoadingDialog.show();
    }

    public void cancelLoading() {
        // Calling this before any show, or twice in a row, does nothing harmful.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    public void showNetExceptionToast() {
        ToolKits.toast(this, "网络异常，请稍后重试");
    }

    public void showNetExceptionToast(WebDataException e) {
        ToolKits.toast(this, e.getMessage());
    }
}
