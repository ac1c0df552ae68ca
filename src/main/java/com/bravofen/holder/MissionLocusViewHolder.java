/*
 * Binds a completed-mission row. Both the title sentence and the name line come from the mission
 * name. The mission's company, if present, supplies the company line and the selected styling.
 * Missions without a company show a fixed personal-mission label instead.
 */
package com.bravofen.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.model.Mission;

public class MissionLocusViewHolder extends RecyclerView.ViewHolder {
    private TextView tvTitle;
    private TextView tvMissionName;
    private TextView tvCompany;
    private TextView tvType;

    public MissionLocusViewHolder(View itemView) {
        super(itemView);
        tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
        tvMissionName = (TextView) itemView.findViewById(R.id.tvMissionName);
        tvCompany = (TextView) itemView.findViewById(R.id.tvCompany);
        tvType = (TextView) itemView.findViewById(R.id.tvType);
    }

    public void setData(Mission mission){
        tvTitle.setText("完成了 " + mission.getName() + " 任务");
        tvMissionName.setText(mission.getName());

        if (mission.getCompany() != null){
            tvCompany.setText(mission.getCompany().getCompanyName());
            // The type tag stays hidden in both branches, but its text and selected state are
            // still updated. isAuthenticate 0 counts as unverified and any other value as
            // verified, and this also toggles the mission name's selected state.
            tvType.setVisibility(View.GONE);
            if (mission.getCompany().getIsAuthenticate() == 0) {
                tvType.setText("未认证企业");
                tvType.setSelected(false);
                tvMissionName.setSelected(false);
            } else {
                tvType.setSelected(true);
                tvMissionName.setSelected(true);
                tvType.setText("已认证企业");
            }
        }else{
            tvCompany.setText("个人任务");
            tvType.setVisibility(View.GONE);
        }

    }
}
