/*
 * Shows a training mission's name in a list row and opens MissionManageActivity for that mission
 * when the row is tapped.
 */
package com.bravofen.holder;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.model.Mission;
import com.bravofen.ui.MissionManageActivity;

public class TrainMissionHolder extends RecyclerView.ViewHolder {

    private TextView tvMissionName;

    /**
     * Inflates item_train_mission without attaching it, because RecyclerView attaches the row
     * itself.
     */
    public TrainMissionHolder(LayoutInflater inflater, ViewGroup parent) {
        this(inflater.inflate(R.layout.item_train_mission, parent, false));
    }

    public TrainMissionHolder(View view) {
        super(view);
        tvMissionName = (TextView) view.findViewById(R.id.tvMissionName);
    }

    public void setData(final Mission mission) {
        tvMissionName.setText(mission.getName());
        // The listener is replaced on every bind, so a recycled row opens the mission bound last.
        // The mission travels in the intent under the key "mission".
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(itemView.getContext(), MissionManageActivity.class);
                intent.putExtra("mission", mission);
                itemView.getContext().startActivity(intent);
            }
        });
    }
}
