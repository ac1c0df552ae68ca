/*
 * Draws a progress ring with a percentage in its centre. Setters store a value or a paint setting
 * and call invalidate. onDraw then draws the unfinished arc and the finished arc over it, both
 * starting from startingDegree, followed by the percentage text.
 */
package com.bravofen.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 环形进度：已完成弧 + 未完成弧，中间显示百分比
 */
public class DonutProgress extends View {

    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Only setMax changes this, and only to a positive value, so the divisions in onDraw never
     * divide by zero.
     */
    private int max = 100;
    private int progress;
    private int startingDegree;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 2 * getResources().getDisplayMetrics().density;
        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setStrokeWidth(stroke);
        finishedPaint.setColor(Color.rgb(66, 145, 241));
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStrokeWidth(stroke);
        unfinishedPaint.setColor(Color.rgb(204, 204, 204));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.rgb(66, 145, 241));
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setProgress(int progress) {
        // Negative values are clamped to 0; values above max are kept but drawn as max.
        this.progress = Math.max(0, progress);
        invalidate();
    }

    public void setStartingDegree(int startingDegree) {
        this.startingDegree = startingDegree;
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finishedPaint.setColor(color);
        // The percentage text always takes the finished arc's colour.
        textPaint.setColor(color);
        invalidate();
    }

    public void setUnfinishedStrokeColor(int color) {
        unfinishedPaint.setColor(color);
        invalidate();
    }

    public void setFinishedStrokeWidth(float width) {
        finishedPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setUnfinishedStrokeWidth(float width) {
        unfinishedPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by half the wider stroke so neither arc's stroke is clipped at the view's edge.
        float inset = Math.max(finishedPaint.getStrokeWidth(), unfinishedPaint.getStrokeWidth()) / 2;
        // Drawing uses a square with the shorter side, anchored at the top-left corner.
        float size = Math.min(getWidth(), getHeight());
        oval.set(inset, inset, size - inset, size - inset);
        int shown = Math.min(progress, max);
        // e.g. progress 30 with max 120 gives a sweep of 90 degrees and the text 25%.
        float sweep = 360f * shown / max;
        // The unfinished arc starts where the finished one ends and covers the rest of the circle.
        canvas.drawArc(oval, startingDegree + sweep, 360 - sweep, false, unfinishedPaint);
        canvas.drawArc(oval, startingDegree, sweep, false, finishedPaint);
        textPaint.setTextSize(size / 4);
        // Integer division truncates, e.g. 1 of 3 shows 33%; shifting the baseline down by a third
        // of the text size roughly centres the text vertically.
        canvas.drawText(shown * 100 / max + "%", size / 2, size / 2 + textPaint.getTextSize() / 3, textPaint);
    }
}
