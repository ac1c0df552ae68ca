/*
 * Lays out one equal-width TextView per title in a horizontal row and draws a short coloured bar
 * under the selected tab. setTitles builds the views. onSizeChanged or generateTitleView turns the
 * measured width into a per-tab width and a centring margin. scroll moves the bar and recolours
 * the titles. dispatchDraw paints the bar after the children, so it sits on top of them. Clicks on
 * a title are passed to the registered onTextClickListener with the tab's index.
 */
package com.bravofen.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravofen.R;

import java.util.ArrayList;
import java.util.List;

public class SimpleViewPagerIndicator extends LinearLayout {
    private static final int COLOR_TEXT_NORMAL = 0xff000000;
    private static final int COLOR_INDICATOR_COLOR = 0xff00ff00;
    private String[] mTitles;
    private int mTabCount;
    private int mIndicatorColor = COLOR_INDICATOR_COLOR;
    private float mTranslationX;
    /**
     * Width of one tab slot in pixels, the view width divided by the tab count.
     */
    private int mTabWidth;
    /**
     * Requested bar length from the SlideTap attributes; 0 if unset.
     */
    private int tabwidth;
    private Paint mPaint = new Paint();
    /**
     * Margin on each side of the bar inside its slot. For example, a 360px slot with a 120px bar
     * gives (360 - 120) / 2 = 120, so the bar runs from 120 to 240.
     */
    private int oneOffset;

    private int tapColor, textSelelctColor, textColor, textSize;
    private List<TextView> textList;


    public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        textList = new ArrayList<TextView>();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlideTap);
        // SlideTap attributes by index: 0 text size, 1 tab width, 2 tab color, 4 text color, 5 selected text color
        tabwidth = a.getDimensionPixelOffset(1, 0);
        // Colors are read as resource references. A missing attribute gives id 0, so the default
        // colour is used instead.
        tapColor = resolveColor(a, 2, COLOR_INDICATOR_COLOR);
        textColor = resolveColor(a, 4, COLOR_TEXT_NORMAL);
        textSelelctColor = resolveColor(a, 5, COLOR_TEXT_NORMAL);
        // Text size is read as a plain integer and later applied in sp units.
        textSize = a.getInt(0, 16);
        mPaint.setColor(tapColor);
        mPaint.setStrokeWidth(9);
        a.recycle();
    }

    public SimpleViewPagerIndicator(Context context) {
        this(context, null);
        textList = new ArrayList<TextView>();
    }

    private int resolveColor(TypedArray a, int index, int defColor) {
        int id = a.getResourceId(index, 0);
        // Falls back to the default only when no resource reference is set.
        return id != 0 ? getResources().getColor(id) : defColor;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Guard against dividing by zero before any titles have been set.
        if (mTabCount > 0) {
            mTabWidth = w / mTabCount;
            oneOffset = (mTabWidth - tabwidth) / 2;
        }
    }

    public void setTitles(String[] titles) {
        mTitles = titles;
        mTabCount = titles.length;
        generateTitleView();
    }

    public void setTitles(ArrayList<String> titles) {
        int size = titles.size();
        mTitles = new String[size];
        for (int i = 0; i < titles.size(); i++) {
            mTitles[i] = titles.get(i);
        }

        // The list is copied into an array so both overloads share generateTitleView.
        mTabCount = mTitles.length;
        generateTitleView();
    }

    public void setIndicatorColor(int indicatorColor) {
        this.mIndicatorColor = indicatorColor;
        mPaint.setColor(indicatorColor);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        canvas.save();
        // Moves the origin to the selected slot's left edge, 2px above the bottom. The 9px stroke
        // is centred on that line.
        canvas.translate(mTranslationX, getHeight() - 2);
        canvas.drawLine(oneOffset, 0, mTabWidth - oneOffset, 0, mPaint);
        canvas.restore();
    }


    /**
     * Expects setTitles to have been called with at least one title; with mTabCount at 0 the
     * integer division throws.
     */
    public void scroll(int position) {
        for (int i = 0; i < textList.size(); i++) {
            if (i == position) {
                textList.get(i).setTextColor(textSelelctColor);
            } else {
                textList.get(i).setTextColor(textColor);
            }
        }
        // The division is integer, so a 1000px view with 3 tabs puts position 2 at 333 * 2 = 666.
        mTranslationX = getWidth() / mTabCount * (position);
        invalidate();
    }

    public void setOffset(int position, float offset) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    private void generateTitleView() {
        // Rebuilding clears earlier tabs so repeated setTitles calls don't add duplicates.
        if (getChildCount() > 0)
            this.removeAllViews();
        textList.clear();
        int count = mTitles.length;
        // Weight sum equal to the count, weight 1 each and width 0 give every tab the same share
        // of the width.
        setWeightSum(count);
        for (int i = 0; i < count; i++) {
            TextView tv = new TextView(getContext());
            LayoutParams lp = new LayoutParams(0,
                    LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            tv.setGravity(Gravity.CENTER);
            // Tab 0 starts selected, matching mTranslationX's initial value of 0.
            if (i == 0) {
                tv.setTextColor(textSelelctColor);
            } else {
                tv.setTextColor(textColor);
            }
            tv.setText(mTitles[i]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            tv.setLayoutParams(lp);
            // Each listener needs its own final copy of the loop index.
            final int position = i;
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTextClick(v, position);
                }
            });
            addView(tv);
            textList.add(tv);
        }
        // When titles change after layout, onSizeChanged may not run again, so the bar geometry is
        // recomputed here from the current width.
        if (mTabCount > 0 && getWidth() > 0) {
            mTabWidth = getWidth() / mTabCount;
            oneOffset = (mTabWidth - tabwidth) / 2;
        }
    }

    private onTextClickListener listener;

    public void setOnTextClickListener(onTextClickListener listener) {
        this.listener = listener;
    }

    public interface onTextClickListener {
        void onTextClick(View v, int pos);
    }
}
