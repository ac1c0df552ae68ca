/*
 * Binds one income history row for balance, gold or point records, all passed in as AVObject and
 * told apart by the type argument to setData. Each case casts the item to its record class,
 * formats a signed amount with a unit and fills the content text. Only point records have a detail
 * line.
 */
package com.bravofen.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.bravofen.R;
import com.bravofen.model.BalanceIncomeRecord;
import com.bravofen.model.CompanyPointRecord;
import com.bravofen.model.GoldIncomeRecord;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

public class IncomeViewHodler extends RecyclerView.ViewHolder{

    public View parent;
    TextView tvContent,tvPrice,tvTime,tvRechargeDetail;
    private BalanceIncomeRecord balanceIncomeRecord;
    private GoldIncomeRecord goldIncomeRecord;
    private CompanyPointRecord companyPointRecord;

    /**
     * These constants equal the case labels 0, 1 and 2 used in setData.
     */
    private final int balanceIncome = 0;    //余额收益
    private final int goldIncome = 1;       //金币收益
    private final int scoreIncome = 2;      //积分收益

    public IncomeViewHodler(View parent, Context context) {
        super(parent);

        tvContent = (TextView) parent.findViewById(R.id.tvRechargeNum);
        tvPrice = (TextView) parent.findViewById(R.id.tvPrice);
        tvTime = (TextView) parent.findViewById(R.id.tvTime);
        tvRechargeDetail = (TextView) parent.findViewById(R.id.tvRechargeDetail);
    }


    public void setData(AVObject item, int type) {
        // The time is set before the switch, so it is filled for any type value; a type outside 0
        // to 2 leaves the other views showing whatever was bound before.
        tvTime.setText( ToolKits.showTime(item.getCreatedAt()) );
        double price;
        int prices;
        int pricesPoint;
        switch (type){
            case 0:     //余额
                // The cast requires the item to match the type; a mismatched pair throws
                // ClassCastException.
                balanceIncomeRecord = (BalanceIncomeRecord) item;
                price = balanceIncomeRecord.getPrice();
                // Only positive amounts get a leading "+"; zero and negatives print as they are,
                // since a negative number already carries its minus sign.
                if(price > 0){
                    tvPrice.setText(String.valueOf("+" + ToolKits.doubleTrans(price)+"元"));
                }else{
                    tvPrice.setText( ToolKits.doubleTrans(price) + "元" );
                }
                tvContent.setText(balanceIncomeRecord.getContent());
                break;
            case 1:
                goldIncomeRecord = (GoldIncomeRecord) item;
                prices = goldIncomeRecord.getGold();
                if(prices > 0){
                    // For example, 5 gold shows "+5金币" and -3 shows "-3金币".
                    tvPrice.setText(String.valueOf("+" + String.valueOf(prices)+"金币"));
                }else{
                    tvPrice.setText(  String.valueOf(prices) + "金币" );
                }
                tvContent.setText(goldIncomeRecord.getContent());
                break;
            case 2:
                companyPointRecord = (CompanyPointRecord) item;
                pricesPoint = companyPointRecord.getPoint();
                if(pricesPoint > 0){
                    // Points carry no unit suffix, e.g. 20 shows "+20".
                    tvPrice.setText(String.valueOf("+" + String.valueOf(pricesPoint)));
                }else{
                    tvPrice.setText( ""+ String.valueOf(pricesPoint) );
                }

                tvContent.setText(companyPointRecord.getContent());
                // The detail line is hidden explicitly when empty, so a recycled row does not keep
                // another record's detail.
                if(!StringUtils.isEmpty(companyPointRecord.getDetail())){
                    tvRechargeDetail.setText(companyPointRecord.getDetail());
                    tvRechargeDetail.setVisibility(View.VISIBLE);
                }else{
                    tvRechargeDetail.setVisibility(View.GONE);
                }
                break;
        }
    }
}
