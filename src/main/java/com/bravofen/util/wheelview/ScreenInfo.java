/*
 * Reads the display height in pixels once, from the activity's resources, and keeps it for
 * getHeight.
 */
package com.bravofen.util.wheelview;

import android.app.Activity;

/**
 * 屏幕尺寸信息（像素）
 */
public class ScreenInfo {

    private final int height;

    public ScreenInfo(Activity activity) {
        height = activity.getResources().getDisplayMetrics().heightPixels;
    }

    public int getHeight() {
        return height;
    }
}
