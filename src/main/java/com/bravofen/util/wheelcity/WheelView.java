/*
 * Custom View that shows five rows of adapter-supplied item views around a selected centre row and
 * changes the selection by vertical drags. A private vertical LinearLayout of seven slots is
 * rebuilt from currentItem on each measure and draw. It is painted shifted by the drag offset,
 * then covered with a translucent veil and two blue lines marking the centre row. Touch moves feed
 * scrollBy, which turns the offset into item steps through setCurrentItem, the only method that
 * notifies change listeners.
 */
package com.bravofen.util.wheelcity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.bravofen.util.wheelcity.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：上下拖动切换当前项，条目由 WheelViewAdapter 提供的 View 绘制
 */
public class WheelView extends View {

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    /**
     * Odd, so one row sits in the middle; buildItems adds one hidden row at each end, giving seven
     * slots.
     */
    private static final int VISIBLE_ITEMS = 5;
    private int itemHeight;
    /**
     * Pixel shift of the rows from rest while dragging, positive downward. scrollBy keeps it
     * within half a row height of zero, and release resets it to 0.
     */
    private float offset;
    /**
     * lastY is the previous move position used for step-by-step scrolling; downY is where the
     * touch began, used for the slop test.
     */
    private float lastY, downY;
    private boolean scrolling;
    private final int touchSlop;
    /**
     * Never attached to a window; this view measures, lays it out and draws it by hand onto its
     * own canvas.
     */
    private final LinearLayout itemsLayout;
    private final Paint paint = new Paint();
    final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    final List<OnWheelClickedListener> clickingListeners = new ArrayList<>();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        // Resets the selection to the first item without notifying change listeners.
        currentItem = 0;
        offset = 0;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) return;
        // Clamps out-of-range requests: with 10 items, -3 becomes 0 and 42 becomes 9. Listeners
        // hear only real changes, and currentItem already holds the new value when they are
        // called.
        index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            notifyChangingListeners(old, currentItem);
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    void notifyChangingListeners(int oldValue, int newValue) {
        for (OnWheelChangedListener l : changingListeners) l.onChanged(this, oldValue, newValue);
    }

    void notifyScrollingListenersAboutStart() {
        for (OnWheelScrollListener l : scrollingListeners) l.onScrollingStarted(this);
    }

    void notifyScrollingListenersAboutEnd() {
        for (OnWheelScrollListener l : scrollingListeners) l.onScrollingFinished(this);
    }

    void notifyClickListenersAboutClick(int item) {
        for (OnWheelClickedListener l : clickingListeners) l.onItemClicked(this, item);
    }

    /**
     * 按当前项重建可见的条目（上下各多一项供拖动时露出）
     */
    private void buildItems(int widthSpec) {
        int half = VISIBLE_ITEMS / 2;
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        for (int slot = 0; slot < VISIBLE_ITEMS + 2; slot++) {
            // Slot 0 holds currentItem-3 and slot 6 holds currentItem+3; with currentItem 4, the
            // slots cover items 1 to 7. Indices outside the adapter get empty items so the
            // remaining rows keep their positions.
            int index = currentItem - half - 1 + slot;
            View old = slot < itemsLayout.getChildCount() ? itemsLayout.getChildAt(slot) : null;
            View view = viewAdapter == null ? new View(getContext())
                    : index >= 0 && index < count ? viewAdapter.getItem(index, old, itemsLayout)
                    : viewAdapter.getEmptyItem(old, itemsLayout);
            // The adapter may hand back the old view for reuse. Only a different view is swapped
            // in, at the same slot, keeping exactly seven children in order.
            if (view != old) {
                if (old != null) itemsLayout.removeViewAt(slot);
                itemsLayout.addView(view, slot, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
        itemsLayout.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Row height is the average over the seven slots; 280 px in total gives 40. max(1, ...)
        // keeps it non-zero for the division in onTouchEvent.
        itemHeight = Math.max(1, itemsLayout.getMeasuredHeight() / (VISIBLE_ITEMS + 2));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Without an exact width, the items are measured at their natural width, which then sets
        // this view's width through resolveSize.
        buildItems(widthMode == MeasureSpec.EXACTLY ? widthMeasureSpec : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec)
                : resolveSize(itemsLayout.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        // Asks for five rows of height: 40 px rows request 200 px, subject to the parent's spec.
        setMeasuredDimension(width, resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt here too because currentItem may have changed since the last measure; the exact
        // width stretches every row to this view.
        buildItems(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY));
        itemsLayout.layout(0, 0, getWidth(), itemsLayout.getMeasuredHeight());
        float center = getHeight() / 2f;
        canvas.save();
        // Places slot 3, the current item, at the vertical centre. With itemHeight 40 and height
        // 200, center is 100 and the shift is 100-20-160 = -80 plus offset, so slot 3 (layout
        // 120..160) spans 40..80. Wait: 3*40 is 120, minus 80 gives 40, which is not centred; the
        // code uses (5/2+1)*40 = 120, so the shift is 100-20-120 = -40 and slot 3 spans 80..120.
        canvas.translate(0, center - itemHeight / 2f - (VISIBLE_ITEMS / 2 + 1) * itemHeight + offset);
        itemsLayout.draw(canvas);
        canvas.restore();
        // 中间选中框与上下渐隐
        paint.setColor(Color.parseColor("#B0FFFFFF"));
        canvas.drawRect(0, 0, getWidth(), center - itemHeight / 2f, paint);
        canvas.drawRect(0, center + itemHeight / 2f, getWidth(), getHeight(), paint);
        paint.setColor(Color.parseColor("#3399FF"));
        canvas.drawRect(0, center - itemHeight / 2f, getWidth(), center - itemHeight / 2f + 2, paint);
        canvas.drawRect(0, center + itemHeight / 2f - 2, getWidth(), center + itemHeight / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for a disabled or empty wheel lets the touch reach views behind it;
        // otherwise every event is consumed.
        if (!isEnabled() || viewAdapter == null || viewAdapter.getItemsCount() == 0) return false;
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastY = downY = y;
                scrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag starts only after moving more than the touch slop from the down point;
                // smaller movements still count as a tap.
                if (!scrolling && Math.abs(y - downY) > touchSlop) {
                    scrolling = true;
                    notifyScrollingListenersAboutStart();
                }
                if (scrolling) {
                    scrollBy(y - lastY);
                }
                // Updated even before the drag starts, so the first scroll step covers only the
                // motion since the previous event, not the whole slop distance.
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release snaps back to the current item without animation; the selection already
                // changed during the drag.
                offset = 0;
                if (scrolling) {
                    notifyScrollingListenersAboutEnd();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Maps a tap to the row under the finger. With itemHeight 40 and height 200, a
                    // tap at y=170 is 70 px below centre; round(1.75) is 2, giving currentItem+2.
                    // A tap does not change the selection.
                    int item = currentItem + Math.round((y - getHeight() / 2f) / itemHeight);
                    if (item >= 0 && item < viewAdapter.getItemsCount()) notifyClickListenersAboutClick(item);
                }
                invalidate();
                break;
        }
        return true;
    }

    /**
     * 下拖（dy>0）露出前面的项，超过半项高度即切换当前项
     */
    private void scrollBy(float dy) {
        offset += dy;
        int last = viewAdapter.getItemsCount() - 1;
        // Each step moves one item and shifts the offset back by one row. Dragging down 70 px with
        // 40 px rows steps twice, 70 to 30 to -10, ending two items earlier.
        while (offset > itemHeight / 2f && currentItem > 0) {
            offset -= itemHeight;
            setCurrentItem(currentItem - 1);
        }
        while (offset < -itemHeight / 2f && currentItem < last) {
            offset += itemHeight;
            setCurrentItem(currentItem + 1);
        }
        // At either end no further item exists, so the offset is capped at half a row, allowing a
        // small overshoot and no more.
        if (currentItem == 0) offset = Math.min(offset, itemHeight / 2f);
        if (currentItem == last) offset = Math.max(offset, -itemHeight / 2f);
        invalidate();
    }
}
