/*
 * A LinearLayoutManager subclass that adds no behaviour of its own; its one constructor passes the
 * context straight to the superclass.
 */
package com.bravofen.custom;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * 按全部条目测量高度的LinearLayoutManager（RecyclerView嵌在ScrollView中使用）
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

    public FullyLinearLayoutManager(Context context) {
        super(context);
    }
}
