/*
 * A ScrollView that passes each scroll change on to up to two optional listeners, each set through
 * its own setter. onScrollChanged lets the superclass handle the change first. It then calls the
 * full listener with both positions and the vertical scroll range, and then the listener that
 * takes only the new y.
 */
package com.bravofen.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可监听滚动位置的ScrollView
 */
public class ListeningScrollView extends ScrollView {

    private ScrollListener scrollListener;
    private ScrollYListener scrollYListener;

    public ListeningScrollView(Context context) {
        super(context);
    }

    public ListeningScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setScrollYViewListener(ScrollYListener scrollYListener) {
        this.scrollYListener = scrollYListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollListener != null) {
            // 最后一个参数为内容总高度，调用方用 getHeight() + y >= 它 判断是否到底
            scrollListener.onScrollChanged(x, y, oldx, oldy, computeVerticalScrollRange());
        }
        // The two listeners are independent: either, both or neither may be set, and an unset one
        // is simply skipped.
        if (scrollYListener != null) {
            scrollYListener.onScrollChanged(y);
        }
    }

    public interface ScrollListener {
        void onScrollChanged(int x, int y, int oldx, int oldy, int scrollViewHeight);
    }

    public interface ScrollYListener {
        void onScrollChanged(int y);
    }
}
