/*
 * Draws a pie in which each piece's sweep is proportional to its share of the total. Negative
 * values count as zero. Nothing is drawn when no value is positive or when the label margin leaves
 * no radius. When a marker line length is set, each labelled slice gets a two-segment line and its
 * label in the slice's colour.
 */
package com.bravofen.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 饼图：按各块数值占比绘制扇形，块的标注文字由引线引出
 */
public class PieChartView extends View {

    private final List<PieceDataHolder> pieces = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int markerLineLength;

    public PieChartView(Context context) {
        this(context, null);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(12);
    }

    /**
     * 复制一份数据，调用方之后改动自己的列表不影响本图
     */
    public void setData(List<PieceDataHolder> data) {
        pieces.clear();
        pieces.addAll(data);
        invalidate();
    }

    public void setMarkerLineLength(int markerLineLength) {
        this.markerLineLength = markerLineLength;
        invalidate();
    }

    /**
     * @param size 单位 sp
     */
    public void setTextSize(float size) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = 0;
        for (PieceDataHolder p : pieces) total += Math.max(p.value, 0);
        if (total <= 0) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Room kept for the lines and labels: a 20 px line and a 36 px text size give 20 × 2 + 36
        // × 2.5 = 130 px.
        float margin = markerLineLength > 0 ? markerLineLength * 2 + paint.getTextSize() * 2.5f : 0;
        float radius = Math.min(cx, cy) - margin;
        if (radius <= 0) return;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Drawing starts at -90 degrees, the top of the circle, and advances clockwise.
        float start = -90;
        paint.setStyle(Paint.Style.FILL);
        for (PieceDataHolder p : pieces) {
            // E.g. values 1 and 3 give a total of 4 and sweeps of 90 and 270 degrees.
            float sweep = Math.max(p.value, 0) / total * 360;
            paint.setColor(p.color);
            canvas.drawArc(oval, start, sweep, true, paint);
            if (markerLineLength > 0 && sweep > 0 && p.marker != null && p.marker.length() > 0) {
                double mid = Math.toRadians(start + sweep / 2);
                float cos = (float) Math.cos(mid), sin = (float) Math.sin(mid);
                float x1 = cx + radius * cos, y1 = cy + radius * sin;
                float x2 = cx + (radius + markerLineLength) * cos, y2 = cy + (radius + markerLineLength) * sin;
                // The line runs outward from the middle angle of the slice, then turns
                // horizontally by the same length toward the side the slice faces.
                float x3 = x2 + (cos >= 0 ? markerLineLength : -markerLineLength);
                paint.setStrokeWidth(2);
                canvas.drawLine(x1, y1, x2, y2, paint);
                canvas.drawLine(x2, y2, x3, y2, paint);
                float tw = paint.measureText(p.marker);
                // Labels on the right start 4 px after the line and labels on the left end 4 px
                // before it; adding a third of the text size to the baseline roughly centres the
                // text on the line.
                canvas.drawText(p.marker, cos >= 0 ? x3 + 4 : x3 - 4 - tw, y2 + paint.getTextSize() / 3, paint);
            }
            start += sweep;
        }
    }

    public static class PieceDataHolder {
        int value;
        int color;
        String marker;

        public PieceDataHolder(int value, int color, String marker) {
            this.value = value;
            this.color = color;
            this.marker = marker;
        }
    }
}
