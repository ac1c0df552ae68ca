/*
 * Shows one reward application row: when it was created, its approval status as coloured text, and
 * the image, name and details of the reward applied for. The context passed to the constructor is
 * kept only to resolve the status colours.
 */
package com.bravofen.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.model.CompanyPriceApply;
import com.bravofen.service.UserService;
import com.bravofen.util.DateUtils;

public class RewardRecordViewHolder extends RecyclerView.ViewHolder {
    private ImageView img;
    private TextView tvTime;
    private TextView tvStatus;
    private TextView tvName;
    private TextView tvDetail;

    private Context context;

    public RewardRecordViewHolder(View itemView, Context context) {
        super(itemView);

        this.context = context;

        img = (ImageView) itemView.findViewById(R.id.img);
        tvName = (TextView) itemView.findViewById(R.id.tvName);
        tvDetail = (TextView) itemView.findViewById(R.id.tvDetail);
        tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
        tvTime = (TextView) itemView.findViewById(R.id.tvTime);
    }


    /**
     * The time is always set. Status, image, name and details are written only when the record has
     * an apply price; otherwise those views keep whatever they held before.
     */
    public void setData(CompanyPriceApply companyPriceApply) {
        tvTime.setText(DateUtils.dateToStrDetail(companyPriceApply.getCreatedAt()));

        if (companyPriceApply.getApplyPrice() != null) {
            // Status 0, 1 and 2 each map to their own message and colour (red, green and
            // text_999). Any other value leaves the status text unchanged.
            if (companyPriceApply.getStatus() == 0) {
                tvStatus.setText("等待管理员审批");
                tvStatus.setTextColor(context.getResources().getColor(R.color.colorRed));
            }
            else if (companyPriceApply.getStatus() == 1) {
                tvStatus.setText("管理员已通过，请找相关负责人领取奖励");
                tvStatus.setTextColor(context.getResources().getColor(R.color.colorGreen));
            }
            else if (companyPriceApply.getStatus() == 2) {
                tvStatus.setText("管理员未通过");
                tvStatus.setTextColor(context.getResources().getColor(R.color.text_999));
            }
            if (companyPriceApply.getApplyPrice() != null && companyPriceApply.getApplyPrice().getImgUrl() != null) {
                UserService.displayBigImage(companyPriceApply.getApplyPrice().getImgUrl(), img);
            }
            // Concatenating with an empty string shows a null name or info as the text "null"
            // instead of failing.
            tvName.setText("" + companyPriceApply.getApplyPrice().getName());
            tvDetail.setText("" + companyPriceApply.getApplyPrice().getInfo());
        }
    }
}
