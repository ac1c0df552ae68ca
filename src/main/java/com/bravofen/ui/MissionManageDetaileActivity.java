/*
 * Shows a read-only detail screen for the Mission passed as the Parcelable extra "mission". It
 * displays the title with a training-type prefix, the classification tags as chips in a
 * FlowLayout, the start and end times, the description and a comma-joined target list. onCreate
 * binds the views, reads the extra and then calls setData, which fills the views. The tags
 * container and the target row are hidden when they have no content.
 */
package com.bravofen.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.custom.FlowLayout;
import com.bravofen.model.Mission;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.List;

/**
 * Describe：任务详情
 */

public class MissionManageDetaileActivity extends AppCompatActivity {


    private TextView tvTitle;//标题
    private TextView tvTarget;//学习目标
    private TextView tvDescriptions;//训练主题描述
    private TextView tvEndDate;//结束时间
    private TextView tvStartDate;//开始时间
    private FlowLayout layoutTags;//标签容器
    private Mission mission;
    private LinearLayout linTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission_manage_detaile);
        linTarget = (LinearLayout)findViewById(R.id.linTarget);
        tvTarget = (TextView) findViewById(R.id.tvTarget);
        tvDescriptions = (TextView) findViewById(R.id.tvDescriptions);
        tvEndDate = (TextView) findViewById(R.id.tvEndDate);
        tvStartDate = (TextView) findViewById(R.id.tvStartDate);
        layoutTags = (FlowLayout) findViewById(R.id.layoutTags);
        tvTitle = (TextView) findViewById(R.id.tvTitle);

        initView();
        // getIntentData must run before setData, because setData dereferences mission without a
        // null check.
        getIntentData();
        setData();
    }

    /**
     * 描述：初始化控件
     */
    private void initView() {
        tvTarget = (TextView) findViewById(R.id.tvTarget);
        tvDescriptions = (TextView) findViewById(R.id.tvDescriptions);
        tvEndDate = (TextView) findViewById(R.id.tvEndDate);
        tvStartDate = (TextView) findViewById(R.id.tvStartDate);
        layoutTags = (FlowLayout) findViewById(R.id.layoutTags);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
    }

    /**
     * 描述：获取传过来的数据
     */
    public void getIntentData() {
        mission = getIntent().getParcelableExtra("mission");
    }

    /**
     * 描述：设置界面数据
     */
    private void setData() {
        tvTitle.setText(mission.getName());
        // Uses the same title rule as the management screen: with a company, a type prefix and a
        // 6dp margin; without one, the bare name and a 16dp margin.
        if (mission.getCompany() != null) {
            tvTitle.setText(mission.getType() == 0 ? "【内训任务】" : "【外训任务】");
            tvTitle.append(mission.getName());
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
            layoutParams.setMargins(ToolKits.dip2px(this, 6), 0, 0, 0);
        } else {
            tvTitle.setText(mission.getName());
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
            layoutParams.setMargins(ToolKits.dip2px(this, 16), 0, 0, 0);
        }
        List<String> tags = mission.getClassifyTags();
        // Each tag becomes one chip view. A null or empty tag list hides the whole container
        // instead.
        if (tags != null && tags.size() > 0) {
            for (String tag : tags) {
                layoutTags.addView(createTagView(tag));
            }
        } else {
            layoutTags.setVisibility(View.GONE);
        }


        // The times are written only when both start and end exist; otherwise both views keep
        // their layout text. When isLimit is 1, an open-ended label replaces the end time.
        if (mission.getStartTime() != null && mission.getEndTime() != null) {
            tvStartDate.setText(ToolKits.showTime(mission.getStartTime(), "M月d日 HH:mm"));
            if (mission.getIsLimit() == (byte) 1) {
                tvEndDate.setText("无限期");
            } else
                tvEndDate.setText(ToolKits.showTime(mission.getEndTime(), "M月d日 HH:mm"));
        }

        tvDescriptions.setText(mission.getDescription());
        if (mission.getTarget() != null) {
            // Appends a comma after every item except the last, so the targets [A, B, C] become
            // "A,B,C".
            for (int i = 0; i < mission.getTarget().size(); i++) {
                if (i != mission.getTarget().size() - 1)
                    tvTarget.append(mission.getTarget().get(i) + ",");
                else
                    tvTarget.append(mission.getTarget().get(i));
            }
        }
        // This check runs on the final text, so it hides the target row both when the list is null
        // or empty and when every item is an empty string.
        if (StringUtils.isEmpty(tvTarget.getText().toString())) {
            linTarget.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one tag chip: 10-pixel right and bottom margins in raw pixels, 13sp text, and padding
     * converted from 1.5dp vertically and 7.5dp horizontally.
     */
    private TextView createTagView(String tagStr) {
        TextView textView = new TextView(this);
        FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = 10;
        layoutParams.bottomMargin = 10;
        textView.setLayoutParams(layoutParams);
        textView.setText(tagStr);
        textView.setBackgroundResource(R.drawable.selector_radius_gray);
        textView.setTextSize(13);
        textView.setTextColor(getResources().getColor(R.color.textColorMainWhite));
        int padingTop = ToolKits.dip2px(this, 1.5f);
        int padingLeft = ToolKits.dip2px(this, 7.5f);
        textView.setPadding(padingLeft, padingTop, padingLeft, padingTop);

        return textView;
    }
}
