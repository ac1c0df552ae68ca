/*
 * Lists mission join records, one MissionViewHolder row per record. isNext and type are passed to
 * each holder when it is created, not when it is bound, so they apply to every row. Changing them
 * means building a new adapter.
 */
package com.bravofen.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravofen.R;
import com.bravofen.holder.MissionViewHolder;
import com.bravofen.model.MissionJoinRecord;

import java.util.ArrayList;

public class MissionRVAdapter extends RecyclerView.Adapter<MissionViewHolder>{

    private ArrayList<MissionJoinRecord> missionJoinRecords;
    private boolean isNext;
    private int type = 0;


    public MissionRVAdapter(ArrayList<MissionJoinRecord> missionJoinRecords,boolean isNext,int type) {
        this.missionJoinRecords = missionJoinRecords;
        this.isNext = isNext;
        this.type = type;
    }

    @Override
    public MissionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = View.inflate(parent.getContext(), R.layout.item_mission,null);
        MissionViewHolder holder = new MissionViewHolder(item,isNext,type);
        return holder;
    }

    @Override
    public void onBindViewHolder(MissionViewHolder holder, int position) {
        // Binding only swaps the record, and the holder keeps the flags it got at creation.
        holder.setData(missionJoinRecords.get(position));
    }

    @Override
    public int getItemCount() {
        return missionJoinRecords.size();
    }

}
