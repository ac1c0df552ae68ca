/*
 * Builds an alert dialog in code and configures it through chained setters. builder() creates
 * every view and the Dialog, so it must be called before any other method. The title, message,
 * input box, custom view container, both buttons and the divider between the buttons all start
 * hidden, and each setter reveals only its own part. show() then decides whether that divider
 * appears, and a button click runs its listener before dismissing the dialog.
 */
package com.bravofen.custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravofen.util.ToolKits;

/**
 * 仿iOS的提示对话框：标题、内容、输入框或自定义View，下方"取消"/"确定"按钮
 */
public class MyAlertDialog {

    private final Context context;
    private Dialog dialog;
    private TextView tvTitle, tvMsg, btnNeg, btnPos;
    private EditText etMsg;
    private FrameLayout viewContainer;
    private View btnLine;

    public MyAlertDialog(Context context) {
        this.context = context;
    }

    /**
     * Lays the views out top to bottom: title, message, input box, custom view container, a 1 px
     * divider, then the button row. It returns this instance so calls can chain, e.g.
     * builder().setMsg(...).show().
     */
    public MyAlertDialog builder() {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        // The rounded white shape is drawn by the root view; the window background is made
        // transparent further down so a square backdrop does not hide these corners.
        bg.setCornerRadius(dp(8));
        root.setBackground(bg);

        tvTitle = text(18, Color.BLACK);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setPadding(dp(15), dp(15), dp(15), 0);
        root.addView(tvTitle);
        tvMsg = text(16, Color.parseColor("#333333"));
        tvMsg.setPadding(dp(15), dp(10), dp(15), 0);
        root.addView(tvMsg);
        etMsg = new EditText(context);
        etMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        etMsg.setVisibility(View.GONE);
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editParams.setMargins(dp(15), dp(10), dp(15), 0);
        root.addView(etMsg, editParams);
        viewContainer = new FrameLayout(context);
        viewContainer.setVisibility(View.GONE);
        root.addView(viewContainer);

        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#DDDDDD"));
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lineParams.topMargin = dp(15);
        root.addView(line, lineParams);
        LinearLayout buttons = new LinearLayout(context);
        btnNeg = text(17, Color.parseColor("#037BFF"));
        btnNeg.setPadding(0, dp(12), 0, dp(12));
        // Both buttons get zero width and weight 1, so they split the row evenly; while one stays
        // GONE it takes no share and the other fills the row.
        buttons.addView(btnNeg, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        btnLine = new View(context);
        btnLine.setBackgroundColor(Color.parseColor("#DDDDDD"));
        btnLine.setVisibility(View.GONE);
        buttons.addView(btnLine, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        btnPos = text(17, Color.parseColor("#037BFF"));
        btnPos.setTypeface(Typeface.DEFAULT_BOLD);
        btnPos.setPadding(0, dp(12), 0, dp(12));
        buttons.addView(btnPos, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window is 85 percent of the screen width (1080 px gives 918 px), and its height
            // follows the content.
            window.setLayout((int) (ToolKits.getScreenWidth(context) * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return this;
    }

    public MyAlertDialog setTitle(String title) {
        tvTitle.setText(title);
        // A null or empty title hides the title view, so it leaves no blank padding behind.
        tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public MyAlertDialog setMsg(String msg) {
        tvMsg.setText(msg);
        tvMsg.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * Only one custom view is kept: any earlier one is removed before the new one is added.
     */
    public MyAlertDialog setView(View view) {
        viewContainer.removeAllViews();
        viewContainer.addView(view);
        viewContainer.setVisibility(View.VISIBLE);
        return this;
    }

    public MyAlertDialog setEditHintText(String hint) {
        etMsg.setHint(hint);
        etMsg.setVisibility(View.VISIBLE);
        return this;
    }

    public MyAlertDialog setEditText(String text) {
        etMsg.setText(text);
        // Puts the cursor after the new text; a null text skips this step.
        if (text != null) etMsg.setSelection(text.length());
        etMsg.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Can be read inside a button listener, because the listener runs before the dialog is
     * dismissed.
     */
    public String getEditText() {
        return etMsg.getText().toString();
    }

    public MyAlertDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public MyAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        setButton(btnPos, text, listener);
        return this;
    }

    public MyAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        setButton(btnNeg, text, listener);
        return this;
    }

    /**
     * Each call replaces the button's click handler with a wrapper; with a null listener the
     * button still dismisses the dialog.
     */
    private void setButton(TextView button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClick(v);
                dialog.dismiss();
            }
        });
    }

    public void show() {
        // The divider is decided here, at show time, so the buttons may be set in any order
        // beforehand.
        btnLine.setVisibility(btnPos.getVisibility() == View.VISIBLE && btnNeg.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        dialog.show();
    }

    /**
     * Every text view starts GONE, which keeps any part no setter touched out of the dialog.
     */
    private TextView text(int sp, int color) {
        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        tv.setVisibility(View.GONE);
        return tv;
    }

    private int dp(float dp) {
        return ToolKits.dip2px(context, dp);
    }
}
