/*
 * A view that draws a rounded progress bar followed by a label made of a fixed prefix, the
 * percentage and a percent sign. setProgress clamps the value and asks for a redraw. onDraw sizes
 * the text to the view height, measures the label, and scales the bar into the width left over
 * after the label and its margin.
 */
package com.bravofen.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bravofen.R;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

/**
 * 圆角进度条（圆文字在右侧）
 */
public class ProgressBarRightText extends View {

    private int progress;
    private Paint paint;
    private int textMaright;
    private Paint.FontMetricsInt mFontMetricsInt = null;
    private float textTop = 0f;

    public ProgressBarRightText(Context context) {
        this(context, null);
    }

    public ProgressBarRightText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        textMaright = ToolKits.dip2px(getContext(), 10);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(getResources().getColor(R.color.colorAccent));
        mFontMetricsInt = paint.getFontMetricsInt();
    }

    public void setProgress(int progress) {
        // Clamps to the range 0 to 100, for example 120 becomes 100 and -5 becomes 0;
        // postInvalidate may be called from any thread.
        if (progress > 100)
            progress = 100;
        else if (progress < 0)
            progress = 0;
        this.progress = progress;
        postInvalidate();
    }

    private int getTextWidth(String text) {
        int width = 0;
        if (!StringUtils.isEmpty(text)) {
            float[] textWidths = new float[text.length()];

            paint.getTextWidths(text, textWidths);
            for (int i = 0; i < text.length(); i++) {
                // The running total is cast to int at every step, so the fraction is dropped after
                // each character.
                width = (int) (width + textWidths[i]);
            }
        }
        return width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getMeasuredHeight();
        int width = getWidth();

        // The text size equals the view height, so a taller view draws a larger label.
        paint.setTextSize(getHeight());
        mFontMetricsInt = paint.getFontMetricsInt();

        int textWidth = getTextWidth("完成" + progress + "%");

        canvas.drawCircle(height / 2, height / 2, height / 2, paint);

        textTop = height - mFontMetricsInt.bottom / 2;
        int px = 0;
        // At 0 only the left cap circle is drawn, and the label starts one height plus the margin
        // from the left edge.
        if (progress == 0) {
            px = height;
        } else {
            // For width 300, height 20, label width 60, margin 20 and progress 50: (300 - 60 - 20)
            // * 0.5 + 0.5 = 110.5, cast to 110; the bar body ends at 90, the end cap is centered
            // at 90, and the label starts at 130.
            px = (int) (((width - textWidth - textMaright) * progress / 100.0F) + 0.5);
            canvas.drawRect(height / 2, 0, px - height, height, paint);

            canvas.drawCircle(px - height, height / 2, height / 2, paint);
        }

        canvas.drawText("完成" + progress + "%", px + textMaright, textTop, paint);
    }
}
