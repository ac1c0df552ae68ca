/*
 * Measures with an AT_MOST height of Integer.MAX_VALUE >> 2, so the ListView measures every row
 * and takes their full height instead of scrolling. The shift keeps the size within the bits
 * MeasureSpec has for a size.
 */
package com.bravofen.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 高度随内容展开的ListView（嵌在ScrollView中使用）
 */
public class AutoAdjustHeightListView extends ListView {

    public AutoAdjustHeightListView(Context context) {
        super(context);
    }

    public AutoAdjustHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
