/*
 * A SwipeRefreshLayout whose spinner cycles through three app colour resources; the one-argument
 * constructor delegates to the two-argument one, so the colours are set either way.
 */
package com.bravofen.custom;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import com.bravofen.R;

/**
 * 带应用配色的下拉刷新
 */
public class MyColorSwipeRefreshLayout extends SwipeRefreshLayout {

    public MyColorSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public MyColorSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColorSchemeResources(R.color.colorAccent, R.color.colorGreen, R.color.colorRed);
    }
}
