/*
 * Lists application records as RecyclerView rows, using one holder class for the whole list,
 * chosen by the type fixed at construction. Type 0 builds MemberApplyViewHolder over CompanyApply
 * records, and type 1 builds MissionApplyViewHolder over MissionApplyRecord records. Both inflate
 * item_apply_msg and receive the same departmentNameMap when bound. The list is typed as AVObject,
 * so each element is cast to the record class of the chosen type.
 */
package com.bravofen.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.avos.avoscloud.AVObject;
import com.bravofen.R;
import com.bravofen.holder.MemberApplyViewHolder;
import com.bravofen.holder.MissionApplyViewHolder;
import com.bravofen.model.CompanyApply;
import com.bravofen.model.MissionApplyRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ApplyMsgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<AVObject> mDatas = new ArrayList<>();
    private Map<String, String> departmentNameMap = new HashMap<>();
    private final int MEMBER_APPLY = 0;
    private final int MISSION_APPLY = 1;
    /**
     * The type applies to every row, not to each item, so every element in mDatas must be of the
     * record class that matches it, because onBindViewHolder casts to that class.
     */
    private int type = 0;

    public ApplyMsgAdapter(ArrayList<AVObject> companyApplyList, Map<String, String> departmentNameMap, int type) {
        this.departmentNameMap = departmentNameMap;
        mDatas = companyApplyList;
        this.type = type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;
        View view = View.inflate(parent.getContext(), R.layout.item_apply_msg, null);

        // Only types 0 and 1 create a holder, and any other value leaves holder null.
        if(type == MEMBER_APPLY)
            holder = new MemberApplyViewHolder(view);
         else if(type == MISSION_APPLY)
            holder = new MissionApplyViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(type == MEMBER_APPLY)
            ((MemberApplyViewHolder)holder).setData((CompanyApply) mDatas.get(position),departmentNameMap);
        else if(type == MISSION_APPLY)
            ((MissionApplyViewHolder)holder).setData((MissionApplyRecord) mDatas.get(position),departmentNameMap);

    }

    @Override
    public int getItemCount() {
        // The count comes straight from the list passed in, which is not null-checked.
        return mDatas.size();
    }

}
