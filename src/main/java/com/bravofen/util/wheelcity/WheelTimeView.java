/*
 * Extends WheelView and re-implements its four listener notifications. Each iterates the base
 * class's package-visible listener lists in registration order, passing this wheel as the source.
 * Measuring, drawing and touch handling all come from WheelView, which calls these methods on a
 * selection change, drag start, drag end or item tap.
 */
package com.bravofen.util.wheelcity;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 时间滚轮：同 WheelView，回调监听器的 WheelTimeView 重载
 */
public class WheelTimeView extends WheelView {

    public WheelTimeView(Context context) {
        super(context);
    }

    public WheelTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void notifyChangingListeners(int oldValue, int newValue) {
        for (OnWheelChangedListener l : changingListeners) l.onChanged(this, oldValue, newValue);
    }

    @Override
    void notifyScrollingListenersAboutStart() {
        for (OnWheelScrollListener l : scrollingListeners) l.onScrollingStarted(this);
    }

    @Override
    void notifyScrollingListenersAboutEnd() {
        for (OnWheelScrollListener l : scrollingListeners) l.onScrollingFinished(this);
    }

    @Override
    void notifyClickListenersAboutClick(int item) {
        for (OnWheelClickedListener l : clickingListeners) l.onItemClicked(this, item);
    }
}
