/*
 * Lists AVObject records in a RecyclerView. One layout is chosen for the whole adapter by the type
 * field, not per row. Types 0 to 2 use the recharge layout with IncomeViewHodler, and type 3 uses
 * the reward-record layout with RewardRecordViewHolder. Any other type inflates the recharge
 * layout, but binding leaves the row untouched.
 */
package com.bravofen.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.avos.avoscloud.AVObject;
import com.bravofen.R;
import com.bravofen.holder.IncomeViewHodler;
import com.bravofen.holder.RewardRecordViewHolder;
import com.bravofen.model.CompanyPriceApply;

import java.util.ArrayList;

public class IncomeRecordsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<AVObject> datas = new ArrayList<>();
    /**
     * With the one-argument constructor, type stays 0 and datas stays an empty list, so the count
     * is 0.
     */
    private int type = 0;
    /**
     * These must stay compile-time constants because they are used as switch case labels.
     */
    private final int balanceIncome = 0;
    private final int goldIncome = 1;
    private final int scoreIncome = 2;
    private final int exchangeRecord = 3;
    private Context context;

    public IncomeRecordsAdapter(Context ctx){
        this.context = ctx;
    }

    public IncomeRecordsAdapter(Context ctx, ArrayList<AVObject> datas, int type){
        this.context = ctx;
        // The caller's list is kept, not copied.
        this.datas = datas;
        this.type = type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (type){
            case balanceIncome:
            case goldIncome:
            case scoreIncome:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recharge, parent, false);
                holder = new IncomeViewHodler(view, parent.getContext());
                break;
            case exchangeRecord:
                View viewExchange = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reward_record, parent, false);
                holder = new RewardRecordViewHolder(viewExchange, parent.getContext());
                break;
            // An unknown type still gets an income holder so a view exists, but onBindViewHolder
            // has no default case, so such rows are never filled.
            default:
                View viewDefault = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recharge, parent, false);
                holder = new IncomeViewHodler(viewDefault, parent.getContext());
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (type){
            case balanceIncome:
            case goldIncome:
            case scoreIncome:
                ((IncomeViewHodler)holder).setData(datas.get(position), type);
                break;
            case exchangeRecord:
                ((RewardRecordViewHolder)holder).setData((CompanyPriceApply) datas.get(position));
                break;
        }

    }

    @Override
    public int getItemCount() {
        return datas.size();
    }
}
