/*
 * Supplies wheel items from a fixed array, showing each element as text on a single-line, centred
 * TextView. A passed-in TextView is reused and others are replaced. getItemsCount and getItem read
 * the array directly. Observer registration does nothing, so later changes to the array are never
 * announced.
 */
package com.bravofen.util.wheelcity.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 数组数据的滚轮适配器，每项为一个居中的 TextView
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

    private final Context context;
    private final T[] items;
    private int textSize = 18;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    /**
     * @param textSize 单位 sp
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        TextView view = textView(convertView);
        Object item = index >= 0 && index < items.length ? items[index] : null;
        // An index outside 0..length-1 yields null, which shows as empty text like the empty item.
        // CharSequence elements are set as they are, and other objects use toString.
        view.setText(item instanceof CharSequence ? (CharSequence) item : item == null ? "" : item.toString());
        return view;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        TextView view = textView(convertView);
        view.setText("");
        return view;
    }

    private TextView textView(View convertView) {
        // Styling is applied again even to a recycled view, so a text size set after the first
        // draw still takes effect when views are reused.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setTextColor(Color.parseColor("#333333"));
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(1);
        // Padding is 0.4 of the text size, converted from sp to pixels and truncated. For example,
        // the default 18 sp gives 7.2 sp on every side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize * 0.4f, context.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    // 数组内容固定，不会通知数据变化
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }
}
