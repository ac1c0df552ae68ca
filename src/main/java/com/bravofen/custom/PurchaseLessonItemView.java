/*
 * A row view for one lesson purchase option. It inflates its layout, exposes the type, price and
 * tips text views, and offers setters for their text. The full constructor fills all three texts
 * and keeps the given click listener in a field.
 */
package com.bravofen.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravofen.R;

/**
 * 培训课程订单/课程 显示内容
 */
public class PurchaseLessonItemView extends LinearLayout {
    public LinearLayout linPurchase;
    public TextView tvType;
    public TextView tvPrice;
    public TextView tvTips;
    OnPurchaseLessonItemClickListener onPurchaseLessonItemClickListener;

    public PurchaseLessonItemView(Context context) {
        super(context);
        init(context);
    }

    public PurchaseLessonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setType(String type) {
        tvType.setText(type);
    }

    public void setPrice(String price) {
        tvPrice.setText(price);
    }

    public void setTips(String tips) {
        tvTips.setText(tips);
    }

    /**
     * init must run before the setters because they write to the text views that init binds.
     */
    public PurchaseLessonItemView(Context context, String type, String price, String tips,
                                  OnPurchaseLessonItemClickListener onPurchaseLessonItemClickListener) {
        super(context);
        init(context);
        setType(type);
        setPrice(price);
        setTips(tips);
        this.onPurchaseLessonItemClickListener = onPurchaseLessonItemClickListener;
    }

    /**
     * The layout is inflated without a parent and appended as a child, so its root sits one level
     * below this LinearLayout.
     */
    private void init(Context context) {
        //读取布局文件
        View view = inflate(context, R.layout.view_purchase_lesson, null);
        linPurchase = view.findViewById(R.id.linPurchase);
        // tvType is bound to the tvStatus id.
        tvType = view.findViewById(R.id.tvStatus);
        tvPrice = view.findViewById(R.id.tvPrice);
        tvTips = view.findViewById(R.id.tvTips);
        addView(view);
    }

    @SuppressWarnings("UnusedDeclaration")
    public interface OnPurchaseLessonItemClickListener {
        void onClick(int position);
    }
}
