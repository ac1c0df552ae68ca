/*
 * Shows a list of missions with one TrainMissionHolder per item, binding each holder by position
 * through setData.
 */
package com.bravofen.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bravofen.holder.TrainMissionHolder;
import com.bravofen.model.Mission;

import java.util.ArrayList;

public class TrainMissionRVAdapter extends RecyclerView.Adapter<TrainMissionHolder> {

    private ArrayList<Mission> missions;

    public TrainMissionRVAdapter(ArrayList<Mission> missions) {
        this.missions = missions;
    }

    @Override
    public TrainMissionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // The holder gets the inflater and a null parent group, not the RecyclerView passed in.
        TrainMissionHolder trainMissionHolder = new TrainMissionHolder(layoutInflater, null);
        return trainMissionHolder;
    }

    @Override
    public void onBindViewHolder(TrainMissionHolder holder, int position) {
        holder.setData(missions.get(position));
    }

    @Override
    public int getItemCount() {
        return missions.size();
    }
}
