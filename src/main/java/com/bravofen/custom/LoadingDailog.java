/*
 * A loading dialog that inflates its own layout (a spinning icon, a message line and an optional
 * progress line) and fixes it as its content. show and dismiss act only while the hosting Activity
 * is not finishing, and they skip the call when the dialog is already in the wanted state, so
 * repeated calls are harmless.
 */
package com.bravofen.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravofen.R;

/**
 * @TITLE 自定义加载等待（进度条）
 */
public class LoadingDailog extends Dialog {
    private TextView tipTextView, tvProgressText;
    Context context;

    public LoadingDailog(Context context) {
        super(context);
        this.context = context;
        init(context, false);
    }

    public LoadingDailog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        init(context, false);
    }

    public LoadingDailog(Context context, boolean isProgress) {
        super(context);
        this.context = context;
        init(context, isProgress);
    }

    /**
     * The icon animation starts at construction, not when the dialog is shown.
     */
    private void init(Context context, boolean isProgress) {
        View v = LayoutInflater.from(context).inflate(R.layout.view_progress_dialoog, null);
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.ivDialogRefreshIcon);
        tipTextView = (TextView) v.findViewById(R.id.tvDialogText);
        tvProgressText = (TextView) v.findViewById(R.id.tvProgressText);
        // The progress line is only made visible here; setProgressTextVisibility can change that
        // later.
        if (isProgress) {
            tvProgressText.setVisibility(View.VISIBLE);
        }
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        // The parent method is called directly because the override below does nothing.
        super.setContentView(v);
    }

    /**
     * Ignores its argument, so the View overload cannot replace the layout set in init.
     */
    @Override
    public void setContentView(View view) {
    }

    public void setText(String msg) {
        tipTextView.setText(msg);
    }

    public void setProgressText(String msg) {
        tvProgressText.setText(msg);
    }

    public void setProgressTextVisibility(int visibility) {
        tvProgressText.setVisibility(visibility);
    }

    @Override
    public void dismiss() {
        // The context is cast to Activity, so the dialog must be built with one; while that
        // Activity is finishing, the call is skipped entirely.
        if (context != null && !((Activity) context).isFinishing()) {
            if (super.isShowing())
                super.dismiss();
        }
    }

    @Override
    public void show() {
        // Same Activity check as dismiss; a second show while the dialog is already showing is
        // ignored.
        if (context != null && !((Activity) context).isFinishing()) {
            if (!super.isShowing())
                super.show();
        }
    }
}
