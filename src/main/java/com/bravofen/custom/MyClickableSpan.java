/*
 * A clickable text span that draws its text in a fixed light blue with no underline and leaves the
 * click action to subclasses, which can use the string and context the constructor stores.
 */
package com.bravofen.custom;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * @TITLE 自定义ClickableSpan
 */
public abstract class MyClickableSpan extends ClickableSpan {
    public String string;
    public Context context;

    public MyClickableSpan(String string, Context context) {
        this.string = string;
        this.context = context;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(Color.rgb(45, 185, 250));
        ds.setUnderlineText(false);
    }

    @Override
    public abstract void onClick(View widget);
}
