/*
 * Shows the last launch guide page, whose ivTiyan view opens the Login screen.
 */
package com.bravofen.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravofen.R;
import com.bravofen.ui.Login;

/**
 * @description 启动引导界面第四页
 *
 */
public class Guide4 extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_guide4,container,false);
        view.findViewById(R.id.ivTiyan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the hosting activity after starting Login takes the guide out of the
                // back stack, so pressing back on Login does not return to it.
                startActivity(new Intent(getActivity(), Login.class));
                getActivity().finish();
            }
        });
        return view;
    }

}
