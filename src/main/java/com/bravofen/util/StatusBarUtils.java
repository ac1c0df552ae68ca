/*
 * Collects status-bar choices for one activity on a builder; the setters only store them. Nothing
 * touches the window until process() is called. process() adds to or removes from the decor view's
 * current system UI flags rather than replacing them, so flags set elsewhere survive.
 */
package com.bravofen.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar styling: StatusBarUtils.from(activity).setTransparentStatusbar(..)...process().
 */
public class StatusBarUtils {
    private final Activity activity;
    private boolean transparent;
    private boolean light;
    private View actionbarView;

    private StatusBarUtils(Activity activity) {
        this.activity = activity;
    }

    public static StatusBarUtils from(Activity activity) {
        return new StatusBarUtils(activity);
    }

    public StatusBarUtils setTransparentStatusbar(boolean transparent) {
        this.transparent = transparent;
        return this;
    }

    public StatusBarUtils setLightStatusBar(boolean light) {
        this.light = light;
        return this;
    }

    /** This view gets top padding of the status bar height, so it stays below the bar. */
    public StatusBarUtils setActionbarView(View view) {
        this.actionbarView = view;
        return this;
    }

    public void process() {
        Window window = activity.getWindow();
        int flags = window.getDecorView().getSystemUiVisibility();
        // On API 21 and up the window draws a transparent bar with content laid out beneath it.
        // Older versions use the translucent-status flag instead.
        if (transparent) {
            if (Build.VERSION.SDK_INT >= 21) {
                // FLAG_TRANSLUCENT_STATUS must be off and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS on for
                // setStatusBarColor to take effect.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            if (actionbarView != null) {
                // The bar height is added to the existing top padding, so calling process() twice
                // for the same view pushes it down twice.
                actionbarView.setPadding(actionbarView.getPaddingLeft(), actionbarView.getPaddingTop() + statusBarHeight(),
                        actionbarView.getPaddingRight(), actionbarView.getPaddingBottom());
            }
        }
        // Dark status-bar icons exist only from API 23; on older versions the light setting has no
        // effect.
        if (Build.VERSION.SDK_INT >= 23) {
            flags = light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    private int statusBarHeight() {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform has no such dimen, leaving the padding unchanged.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
