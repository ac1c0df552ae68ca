package com.bravofen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter over a list of T; subclasses supply getView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected List<T> datas;
    protected Context ctx;
    protected LayoutInflater inflater;

    public BaseListAdapter(Context ctx) {
        this(ctx, new ArrayList<T>());
    }

    public BaseListAdapter(Context ctx, List<T> datas) {
        this.ctx = ctx;
        this.datas = datas;
        this.inflater = LayoutInflater.from(ctx);
    }

    /** Replaces the rows (the list itself is kept, not copied) and refreshes. */
    public void setDatas(List<T> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public T getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
