/*
 * Shows a timeline of missions in which each entry in one list is either a date separator or a
 * mission row. getItemViewType classifies each position, onCreateViewHolder picks the layout and
 * holder class for that kind, and onBindViewHolder casts the holder back by calling
 * getItemViewType again, so all three must agree. The caller's list is kept by reference, and its
 * size is the row count.
 */
package com.bravofen.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravofen.R;
import com.bravofen.holder.MissionLocusDateTagViewHolder;
import com.bravofen.holder.MissionLocusViewHolder;
import com.bravofen.model.Mission;

import java.util.ArrayList;

public class MissionLocusRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * These are the only two view-type keys, and any viewType other than ITEM_TYPE_MISSION gets
     * the date-tag holder.
     */
    public static final int ITEM_TYPE_DATE = 2132;
    public static final int ITEM_TYPE_MISSION = 21322;
    private ArrayList<Mission> mDatas;

    public MissionLocusRVAdapter(ArrayList<Mission> datas) {
        mDatas = datas;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case ITEM_TYPE_MISSION:
                View item = View.inflate(parent.getContext(), R.layout.item_mission_locus, null);
                holder = new MissionLocusViewHolder(item);
                break;
            default:
                View date = View.inflate(parent.getContext(), R.layout.item_mission_date_tag, null);
                holder = new MissionLocusDateTagViewHolder(date);
                break;

        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (getItemViewType(position) == ITEM_TYPE_MISSION) {
            MissionLocusViewHolder holder1 = (MissionLocusViewHolder) holder;
            // Both branches bind the Mission at the same position, because a date tag is also a
            // Mission.
            Mission data = mDatas.get(position);
            holder1.setData(data);
        } else {
            MissionLocusDateTagViewHolder holder1 = (MissionLocusDateTagViewHolder) holder;
            holder1.setData(mDatas.get(position));
        }

    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    // Entries without end time and user are date tags
    @Override
    public int getItemViewType(int position) {
        // A mission with either an end time or a user set becomes a mission row.
        return (mDatas.get(position).getEndTime() == null && mDatas.get(position).getUser() == null) ? ITEM_TYPE_DATE : ITEM_TYPE_MISSION;
    }


}
