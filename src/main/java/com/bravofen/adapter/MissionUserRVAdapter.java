/*
 * Lists people for a mission in one of several modes chosen by type. Each mode reads its own list,
 * supplied through a matching setter. getItemCount and onBindViewHolder switch on type the same
 * way, and a list left null counts as zero rows. The setters only replace the field, so the
 * RecyclerView sees new data only after the caller notifies it.
 */
package com.bravofen.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bravofen.holder.MissionUserHolder;
import com.bravofen.model.MLUser;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.model.MissionLessonSign;
import com.bravofen.ui.MissionManageUserListActivity;

import java.util.ArrayList;
import java.util.List;

public class MissionUserRVAdapter extends RecyclerView.Adapter<MissionUserHolder> {


    private ArrayList<MLUser> users;
    private List<MissionLessonSign> missionLessonSigns;
    private ArrayList<MissionJoinRecord> missionJoinRecords;
    /**
     * Set only by the constructor, so the mode is fixed for the adapter's life.
     */
    private int type ;

    public MissionUserRVAdapter(int type) {
        this.type = type;
    }



    @Override
    public MissionUserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One holder class serves every mode, and it chooses what to show from the setData
        // overload it receives.
        return new MissionUserHolder(LayoutInflater.from(parent.getContext()), parent);
    }

    @Override
    public void onBindViewHolder(MissionUserHolder holder, int position) {
        // Must match the switch in getItemCount. TYPE_SING_USERS reads lesson signs,
        // TYPE_CLASSMATE_USERS reads join records, and any other type reads users and passes type
        // on to the holder.
        switch (type){
            case MissionManageUserListActivity.TYPE_SING_USERS:
                holder.setData(missionLessonSigns.get(position));
                break;
            case MissionManageUserListActivity.TYPE_CLASSMATE_USERS:
                MissionJoinRecord record = missionJoinRecords.get(position);
                holder.setData(record);
                break;
            default:
                holder.setData(type,users.get(position));
        }
    }

    @Override
    public int getItemCount() {
        int size=0;
        switch (type){
            case MissionManageUserListActivity.TYPE_SING_USERS:
                // A null list is treated as empty, so the adapter can be attached before its data
                // is set.
                size = (missionLessonSigns ==null)?0: missionLessonSigns.size();
                break;
            case MissionManageUserListActivity.TYPE_CLASSMATE_USERS:
                size = (missionJoinRecords ==null)?0: missionJoinRecords.size();
                break;
            default:
                size = (users == null) ? 0 : users.size();
        }
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares the default view type, since one holder layout is used for all modes.
        return super.getItemViewType(position);
    }

    /**
     * Read only when type is neither TYPE_SING_USERS nor TYPE_CLASSMATE_USERS.
     */
    public void setUsers(ArrayList<MLUser> users) {
        this.users = users;
    }

    /**
     * The lesson signs are read only when type is TYPE_SING_USERS.
     */
    public void setMissionLessonSigns(List<MissionLessonSign> missionLessonSigns) {
        this.missionLessonSigns = missionLessonSigns;
    }

    /**
     * Read only when type is TYPE_CLASSMATE_USERS.
     */
    public void setMissionJoinRecords(ArrayList<MissionJoinRecord> missionJoinRecords) {
        this.missionJoinRecords = missionJoinRecords;
    }
}
