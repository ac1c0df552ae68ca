/*
 * Builds a bottom sheet in code. builder must be called first, because it creates the title, the
 * scrolling content area and the dialog that every other method uses. The add methods collect
 * items into three separate lists. Each show method lays out only its own list into the content
 * area, adding divider lines, and then opens the dialog through showDialog. showDialog caps the
 * height at half the screen.
 */
package com.bravofen.custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

/**
 * 仿iOS的底部选择框：标题、若干选项（文字项 / 课程购买项 / 企业服务项）和"取消"
 */
public class ActionSheetDialog {

    private final Context context;
    private Dialog dialog;
    private TextView tvTitle;
    private LinearLayout content;
    private ScrollView scrollView;
    /**
     * Text items are built when they are added and held here until show(); an item's index in this
     * list is the which value its listener receives.
     */
    private final List<View> sheetItems = new ArrayList<>();
    private final List<PurchaseLessonItemView> purchaseItems = new ArrayList<>();
    private final List<CompanyServerItemView> serverItems = new ArrayList<>();
    private OnClickPayListener onClickPayListener;
    /**
     * Set once any service item has been tapped; the pay button only closes the dialog after that.
     */
    private boolean serverSelected;

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 8dp padding on the sides and bottom surrounds both the white panel and the cancel
        // button.
        root.setPadding(dp(8), 0, dp(8), dp(8));

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(roundWhite());
        tvTitle = text("", 13, Color.parseColor("#8F8F8F"));
        // Stays hidden until setTitle is called; addLine checks this visibility to decide whether
        // the first row needs a divider.
        tvTitle.setVisibility(View.GONE);
        panel.addView(tvTitle);
        scrollView = new ScrollView(context);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(content);
        panel.addView(scrollView);
        root.addView(panel);

        TextView cancel = text("取消", 18, Color.parseColor("#037BFF"));
        cancel.setTypeface(Typeface.DEFAULT_BOLD);
        cancel.setBackground(roundWhite());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; no item listener is called.
                dialog.dismiss();
            }
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelParams.topMargin = dp(8);
        root.addView(cancel, cancelParams);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // BOTTOM gravity together with a MATCH_PARENT width pins the sheet to the bottom edge
            // across the full width.
            window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        tvTitle.setText(title);
        tvTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * 文字选项；点击后回调 which（从0起的添加顺序）并关闭
     */
    public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, final OnSheetItemClickListener listener) {
        // Taken before the add below, so the first item gets 0, the second gets 1, and so on.
        final int which = sheetItems.size();
        TextView item = text(strItem, 18, Color.parseColor(color.color));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null; the dialog still closes.
                if (listener != null) listener.onClick(which);
                dialog.dismiss();
            }
        });
        sheetItems.add(item);
        return this;
    }

    /**
     * 课程购买项（showPurchaseLessonItem 显示）
     */
    public ActionSheetDialog addSheetItem(String type, String price, String tips, PurchaseLessonItemView.OnPurchaseLessonItemClickListener listener) {
        purchaseItems.add(new PurchaseLessonItemView(context, type, price, tips, listener));
        return this;
    }

    /**
     * 企业服务期限项（showCompanyServerItem 显示）
     */
    public ActionSheetDialog addSheetItem(String type, String price, int deserveVisibility, boolean isComCreated,
                                         CompanyServerItemView.CompanyServerItemClickListener listener) {
        serverItems.add(new CompanyServerItemView(context, type, price, deserveVisibility, isComCreated, listener));
        return this;
    }

    public void setOnClickPayListener(OnClickPayListener onClickPayListener) {
        this.onClickPayListener = onClickPayListener;
    }

    public void show() {
        // A divider goes before each item, but addLine skips the first one when there is no title;
        // for three untitled items the order is item, line, item, line, item.
        for (View item : sheetItems) {
            addLine();
            content.addView(item);
        }
        showDialog();
    }

    /**
     * 显示课程购买项；点击某项回调其监听并关闭
     */
    public void showPurchaseLessonItem() {
        for (int i = 0; i < purchaseItems.size(); i++) {
            final PurchaseLessonItemView item = purchaseItems.get(i);
            final int position = i;
            addLine();
            content.addView(item);
            // The listener is attached to linPurchase, not the whole item view; position is the
            // item's index in purchaseItems.
            item.linPurchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.onPurchaseLessonItemClickListener != null) {
                        item.onPurchaseLessonItemClickListener.onClick(position);
                    }
                    dialog.dismiss();
                }
            });
        }
        showDialog();
    }

    /**
     * 显示企业服务项。isComCreated：企业已创建（续费），选中后点"支付"回调 OnClickPayListener；
     * 否则（创建企业时）选中即回调并关闭
     */
    public void showCompanyServerItem(final boolean isComCreated) {
        // Service items share one horizontal row: width 0 with weight 1 gives each an equal part,
        // e.g. three items each take a third of the row after the 5dp margins.
        LinearLayout row = new LinearLayout(context);
        row.setPadding(dp(5), dp(10), dp(5), dp(10));
        for (int i = 0; i < serverItems.size(); i++) {
            final CompanyServerItemView item = serverItems.get(i);
            final int position = i;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp(5), 0, dp(5), 0);
            row.addView(item, params);
            item.relServer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Makes the selection exclusive: only the tapped item is selected, and all
                    // others are cleared.
                    for (CompanyServerItemView other : serverItems) {
                        other.setSelect(other == item);
                    }
                    serverSelected = true;
                    if (item.companyServerItemClickListener != null) {
                        item.companyServerItemClickListener.onClick(position);
                    }
                    // When creating a company, a tap completes the choice and closes the dialog;
                    // when renewing, the dialog stays open for the pay button.
                    if (!isComCreated) dialog.dismiss();
                }
            });
        }
        addLine();
        content.addView(row);
        if (isComCreated) {
            TextView pay = text("确认支付", 18, Color.WHITE);
            pay.setBackgroundColor(Color.parseColor("#037BFF"));
            pay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pay callback runs even if nothing is selected, but the dialog only
                    // closes once a service item has been tapped.
                    if (onClickPayListener != null) onClickPayListener.onClick();
                    if (serverSelected) dialog.dismiss();
                }
            });
            content.addView(pay);
        }
        showDialog();
    }

    private void showDialog() {
        // 选项过多时限制高度，可滚动
        int maxHeight = ToolKits.getScreenHeight(context) / 2;
        content.measure(View.MeasureSpec.makeMeasureSpec(ToolKits.getScreenWidth(context), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        if (content.getMeasuredHeight() > maxHeight) {
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight));
        }
        dialog.show();
    }

    private void addLine() {
        // No divider is added above the first row unless a title is shown; with a title, the first
        // row gets a line under it.
        if (content.getChildCount() == 0 && tvTitle.getVisibility() != View.VISIBLE) return;
        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#DDDDDD"));
        content.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    private TextView text(String str, int sp, int color) {
        TextView tv = new TextView(context);
        tv.setText(str);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(10), dp(12), dp(10), dp(12));
        return tv;
    }

    private GradientDrawable roundWhite() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(8));
        return bg;
    }

    /**
     * Converts density-independent pixels to pixels through ToolKits.dip2px.
     */
    private int dp(float dp) {
        return ToolKits.dip2px(context, dp);
    }

    public enum SheetItemColor {
        Gray("#666666");

        private final String color;

        SheetItemColor(String color) {
            this.color = color;
        }
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    public interface OnClickPayListener {
        void onClick();
    }
}
