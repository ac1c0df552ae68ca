/*
 * Holds a date-tag row in a mission list. setData writes the given mission's name into the tvDate
 * label, and the holder keeps no other state.
 */
package com.bravofen.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.model.Mission;

public class MissionLocusDateTagViewHolder extends RecyclerView.ViewHolder {
    private TextView tvDate;

    public MissionLocusDateTagViewHolder(View itemView) {
        super(itemView);
        tvDate = (TextView) itemView.findViewById(R.id.tvDate);
    }

    public void setData(Mission mission){
        this.tvDate.setText(mission.getName());
    }
}
