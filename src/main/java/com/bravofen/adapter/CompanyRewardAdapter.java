/*
 * Shows CompanyPrice entries in a RecyclerView, with one CompanyRewardViewHolder per row inflated
 * from item_reward. Binding hands the entry at that position to the holder's setData. The list is
 * fixed at construction and is read only by getItemCount and onBindViewHolder.
 */
package com.bravofen.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravofen.R;
import com.bravofen.holder.CompanyRewardViewHolder;
import com.bravofen.model.CompanyPrice;

import java.util.ArrayList;

public class CompanyRewardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    private ArrayList<CompanyPrice> companyPriceList = new ArrayList<>();

    /**
     * With this constructor the list stays the empty default, and no setter is shown, so the
     * adapter reports zero items.
     */
    public CompanyRewardAdapter(Context context) {

        this.context = context;
    }


    public CompanyRewardAdapter(Context context, ArrayList<CompanyPrice> companyPriceList) {

        this.companyPriceList = companyPriceList;
        this.context = context;
    }

    @Override
    public  RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {


        View view = View.inflate(parent.getContext(), R.layout.item_reward, null);
        RecyclerView.ViewHolder viewHolder = new CompanyRewardViewHolder(view, parent.getContext());

        return viewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        RecyclerView.ViewHolder rewardViewHolder = (CompanyRewardViewHolder) holder;
        ((CompanyRewardViewHolder) rewardViewHolder).setData(companyPriceList.get(position));


    }

    @Override
    public int getItemCount() {
        return companyPriceList.size();

    }


}
