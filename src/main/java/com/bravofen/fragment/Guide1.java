/*
 * First page of the startup guide: it only inflates fragment_guide1, and passes false so the view
 * is not attached to the container itself, as onCreateView expects.
 */
package com.bravofen.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravofen.R;

/**
 * @description 启动引导界面第一页
 */
public class Guide1 extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide1, container, false);
    }
}
