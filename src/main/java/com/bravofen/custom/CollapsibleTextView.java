/*
 * Stacks a text view over a toggle label. Setting text resets the state and asks for a layout.
 * onMeasure measures without a line limit once per width; when the text runs past MAX_LINES, it
 * caps the text and shows the toggle. Tapping the toggle flips between the capped and full height.
 */
package com.bravofen.custom;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravofen.holder.BaseImageViewHolder;

/**
 * 可折叠文本：超过 MAX_LINES 行时折叠，点"全文"/"收起"切换
 */
public class CollapsibleTextView extends LinearLayout {

    private static final int MAX_LINES = 5;
    private final TextView tvText;
    private final TextView tvToggle;
    /**
     * Survives width changes; only setting new text resets it to collapsed.
     */
    private boolean expanded;
    /**
     * -1 makes the next onMeasure run the overflow check; show resets it so new text is always
     * checked.
     */
    private int checkedWidth = -1;

    public CollapsibleTextView(Context context) {
        this(context, null);
    }

    public CollapsibleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        tvText = new TextView(context);
        tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tvText.setTextColor(Color.parseColor("#333333"));
        addView(tvText);
        tvToggle = new TextView(context);
        tvToggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvToggle.setTextColor(Color.parseColor("#3399ff"));
        tvToggle.setVisibility(GONE);
        tvToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                // Changes the line cap directly, which causes a new layout; checkedWidth is
                // unchanged, so onMeasure does not repeat the check and undo the toggle.
                tvText.setMaxLines(expanded ? Integer.MAX_VALUE : MAX_LINES);
                tvToggle.setText(expanded ? "收起" : "全文");
            }
        });
        addView(tvToggle);
    }

    /**
     * 显示问答/评论正文（holder 为该正文所在的列表行）
     */
    public void setText(String content, BaseImageViewHolder holder) {
        // Shows plain text with no link handling, so spans in it are not clickable.
        show(content, false);
    }

    /**
     * 显示 first + second，其中可含可点击的 span（如 #课程名# 标签）
     */
    public void setText(CharSequence first, CharSequence second) {
        show(TextUtils.concat(first == null ? "" : first, second == null ? "" : second), true);
    }

    private void show(CharSequence text, boolean links) {
        expanded = false;
        checkedWidth = -1;
        // LinkMovementMethod is what lets clickable spans receive taps; with null, taps are not
        // passed to spans.
        tvText.setMovementMethod(links ? LinkMovementMethod.getInstance() : null);
        tvText.setText(text == null ? "" : text);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Runs only when the width differs from the last check, so repeated measures at the same
        // width skip the extra pass.
        if (width != checkedWidth) {
            // 先按全部行测量，超出行数才折叠并显示切换按钮
            checkedWidth = width;
            tvText.setMaxLines(Integer.MAX_VALUE);
            tvToggle.setVisibility(GONE);
            // The first pass runs with the cap removed so getLineCount reports every line, e.g. 7
            // lines leads to a cap of 5 and a visible toggle, while 5 lines leaves the toggle
            // hidden.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (tvText.getLineCount() > MAX_LINES) {
                tvText.setMaxLines(expanded ? Integer.MAX_VALUE : MAX_LINES);
                tvToggle.setText(expanded ? "收起" : "全文");
                tvToggle.setVisibility(VISIBLE);
            }
        }
        // The final pass applies the cap and the toggle visibility chosen above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
