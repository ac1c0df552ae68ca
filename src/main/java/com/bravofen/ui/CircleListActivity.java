/*
 * Hosts a circle question list fragment under a header whose right button opens
 * CreateCircleActivity and whose quick repeated taps post MsgCircle action 351.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.fragment.CircleQuestionListFragment;
import com.bravofen.model.message.MsgCircle;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import org.greenrobot.eventbus.EventBus;

public class CircleListActivity extends BaseActivity {
    HeaderLayout headerLayout;
    CircleQuestionListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_list);
        headerLayout = (HeaderLayout) findViewById(R.id.header);
        headerLayout.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
            @Override
            public void onClick() {
                startActivity(new Intent(CircleListActivity.this,CreateCircleActivity.class));
            }
        });

        fragment = CircleQuestionListFragment.getInstance(null,0,null);
        // commitAllowingStateLoss lets the transaction go through even if the activity state has
        // already been saved.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment, fragment).commitAllowingStateLoss();

        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap for which isAllowClick(500) returns false is treated as a repeated tap;
                // only then is action 351 posted for other subscribers to act on.
                if (!ToolKits.isAllowClick(500)) {
                    DebugUtils.printLogE("连续点击了");
                    MsgCircle msgCircle=new MsgCircle(351);
                    EventBus.getDefault().post(msgCircle);


                }
            }
        });
    }
}
