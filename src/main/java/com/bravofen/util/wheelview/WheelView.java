/*
 * Draws a vertical text wheel from a WheelAdapter's strings and lets the user drag it to change
 * the current item. onTouchEvent passes each drag distance to scrollBy. scrollBy accumulates a
 * pixel offset and moves currentItem one step each time the offset passes half a row.
 * setCurrentItem wraps or clamps the index and notifies change listeners. onDraw paints the rows
 * around currentItem shifted by that offset, plus two lines around the centre row.
 */
package com.bravofen.util.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 文字滚轮：上下拖动切换当前项，可循环，选中项后可带标签
 */
public class WheelView extends View {

    /**
     * Sets the measured height in rows. onDraw also paints one extra row above and one below
     * (slots -3..3) so the edges stay filled while dragging.
     */
    private static final int VISIBLE_ITEMS = 5;
    /** 文字大小（px），绘制时读取 */
    public int TEXT_SIZE = 24;
    private WheelAdapter adapter;
    private boolean cyclic;
    private String label;
    private int currentItem;
    /**
     * Pixel shift of the drawn rows during a drag, kept near half a row by scrollBy and reset to 0
     * when the finger lifts.
     */
    private float offset;
    private float lastY, downY;
    private boolean scrolling;
    private final int touchSlop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) return;
        // Cyclic mode wraps the index: -1 with 10 items gives (-1 % 10 + 10) % 10 = 9. Otherwise
        // it is clamped to 0..count-1. Listeners fire only when the index actually changes.
        index = cyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener l : changingListeners) l.onChanged(this, old, currentItem);
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /**
     * Each row is twice the text size, so the default 24 gives 48 px. The max keeps rows at least
     * 2 px tall when the text size is zero or negative.
     */
    private int itemHeight() {
        return Math.max(TEXT_SIZE, 1) * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(TEXT_SIZE);
        float width = 0;
        for (int i = 0; adapter != null && i < adapter.getItemsCount(); i++) {
            String item = adapter.getItem(i);
            if (item != null) width = Math.max(width, paint.measureText(item));
        }
        if (label != null) width += paint.measureText(label);
        // The width fits the widest item plus the label, with one text size of margin on each
        // side. The height fits VISIBLE_ITEMS rows, e.g. 5 × 48 = 240 px.
        setMeasuredDimension(resolveSize((int) width + TEXT_SIZE * 2 + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(itemHeight() * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) return;
        int itemHeight = itemHeight();
        float centerX = getWidth() / 2f, centerY = getHeight() / 2f;
        paint.setTextSize(TEXT_SIZE);
        paint.setTextAlign(Paint.Align.CENTER);
        int half = VISIBLE_ITEMS / 2;
        for (int slot = -half - 1; slot <= half + 1; slot++) {
            int index = currentItem + slot;
            if (cyclic) {
                index = (index % count + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            String text = adapter.getItem(index);
            if (text == null) continue;
            paint.setColor(slot == 0 ? Color.BLACK : Color.parseColor("#999999"));
            // The baseline is the row centre plus the drag offset, lowered by a third of the text
            // size.
            float baseline = centerY + slot * itemHeight + offset + TEXT_SIZE / 3f;
            canvas.drawText(text, centerX, baseline, paint);
            if (slot == 0 && label != null) {
                paint.setTextAlign(Paint.Align.LEFT);
                // The label starts 4 px past the right end of the centred item's text, on the same
                // baseline.
                canvas.drawText(label, centerX + paint.measureText(text) / 2 + 4, baseline, paint);
                paint.setTextAlign(Paint.Align.CENTER);
            }
        }
        paint.setColor(Color.parseColor("#3399FF"));
        canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f + 2, paint);
        canvas.drawRect(0, centerY + itemHeight / 2f - 2, getWidth(), centerY + itemHeight / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when disabled or empty leaves the gesture to other views.
        if (!isEnabled() || adapter == null || adapter.getItemsCount() == 0) return false;
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops parent views from intercepting the rest of this gesture once it starts on
                // the wheel.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastY = downY = y;
                scrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Scrolling starts only once the finger has moved beyond the system touch slop
                // from the down point, so a tap never moves the wheel.
                if (!scrolling && Math.abs(y - downY) > touchSlop) {
                    scrolling = true;
                    for (OnWheelScrollListener l : scrollingListeners) l.onScrollingStarted(this);
                }
                if (scrolling) scrollBy(y - lastY);
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The partial offset is dropped on release without animation, leaving the item
                // chosen by the last step at the centre.
                offset = 0;
                if (scrolling) {
                    for (OnWheelScrollListener l : scrollingListeners) l.onScrollingFinished(this);
                }
                invalidate();
                break;
        }
        return true;
    }

    /**
     * 下拖（dy>0）露出前面的项，超过半项高度即切换当前项；不循环时在两端停住
     */
    private void scrollBy(float dy) {
        int itemHeight = itemHeight();
        int last = adapter.getItemsCount() - 1;
        offset += dy;
        // The loop moves one row for each half-row crossed. With 48 px rows, an offset of 70
        // becomes 22 and the item moves back by one. The second loop does the same upward.
        while (offset > itemHeight / 2f && (cyclic || currentItem > 0)) {
            offset -= itemHeight;
            setCurrentItem(currentItem - 1);
        }
        while (offset < -itemHeight / 2f && (cyclic || currentItem < last)) {
            offset += itemHeight;
            setCurrentItem(currentItem + 1);
        }
        // At a non-cyclic end, the offset is capped at half a row, so the first or last item
        // cannot be dragged further from the centre.
        if (!cyclic && currentItem == 0) offset = Math.min(offset, itemHeight / 2f);
        if (!cyclic && currentItem == last) offset = Math.max(offset, -itemHeight / 2f);
        invalidate();
    }
}
