/*
 * Shows one company reward (CompanyPrice) in a list and lets the current user apply to exchange
 * company points for it. setData fills the texts and styles the button by whether the user's
 * company score covers the cost and stock remains; a click checks that same condition again.
 * Applying takes two server steps. checkIsExChange looks for an existing application by this user
 * for this reward with status 0, and only when none is found does exChange save a new one. The
 * loading dialog opened in the first step is closed by whichever step ends the flow.
 */
package com.bravofen.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.bravofen.R;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.Company;
import com.bravofen.model.CompanyPrice;
import com.bravofen.model.CompanyPriceApply;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.util.ToolKits;

import java.util.List;

public class CompanyRewardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private ImageView img;
    private TextView tvName;
    private TextView tvDetail;
    private Button btnExchange;
    private TextView tvScore;
    private TextView tvNum;
    private Context context;
    /**
     * Starts as an empty object, so the field is never null before the first setData.
     */
    private CompanyPrice companyPrice = new CompanyPrice();
    /**
     * Created in checkIsExChange and dismissed either there or in exChange's callback, so exChange
     * relies on it already existing.
     */
    private LoadingDailog loadingDailog;

    public CompanyRewardViewHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
        img = (ImageView) itemView.findViewById(R.id.img);
        tvName = (TextView) itemView.findViewById(R.id.tvName);
        tvDetail = (TextView) itemView.findViewById(R.id.tvDetail);
        btnExchange = (Button) itemView.findViewById(R.id.btnExchange);
        tvScore = (TextView) itemView.findViewById(R.id.tvScore);
        tvNum = (TextView) itemView.findViewById(R.id.tvNum);

        btnExchange.setOnClickListener(this);
    }

    public void setData(CompanyPrice companyPrice) {
        this.companyPrice = companyPrice;
        UserService.displayBigImage(companyPrice.getImgUrl(), img);
        // Appending "" turns each value into display text.
        tvName.setText(companyPrice.getName() + "");
        tvDetail.setText(companyPrice.getInfo() + "");
        tvScore.setText(companyPrice.getCompanyPoint() + "");
        tvNum.setText(companyPrice.getNumber() + "");

        // For example, score 120, cost 100 and number 3 gives the blue style with white text. A
        // number of 0, or a score of 90, gives the grey style.
        if (UserService.getCurrentUser().getCompanyScore() >= companyPrice.getCompanyPoint() && companyPrice.getNumber() > 0) {
            btnExchange.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_rectangle_blue_selector));
            btnExchange.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            btnExchange.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_rectangle_sign_grey));
            btnExchange.setTextColor(context.getResources().getColor(R.color.text_666));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnExchange:
                // The grey button still receives clicks, and this same check makes those clicks do
                // nothing.
                if (UserService.getCurrentUser().getCompanyScore() >= companyPrice.getCompanyPoint() && companyPrice.getNumber() > 0) {
                    checkIsExChange();
                }
                break;
        }
    }

    private void checkIsExChange() {
        loadingDailog = ToolKits.createLoadingDialog(context, "请稍等");
        loadingDailog.show();
        // The reward and the user are referred to by objects holding only an objectId, which is
        // enough to match the pointer fields in the query.
        CompanyPrice newCompanyPrice = new CompanyPrice();
        newCompanyPrice.setObjectId(companyPrice.getObjectId());
        MLUser mlUser = new MLUser();
        mlUser.setObjectId(UserService.getCurrentUserId());
        AVQuery<CompanyPriceApply> query = new AVQuery<>("CompanyPriceApply");
        query.whereEqualTo(CompanyPriceApply.APPLY_PRICE, newCompanyPrice);
        query.whereEqualTo(CompanyPriceApply.USER, mlUser);
        // Status 0 is the status exChange writes, so only applications in that state count as
        // duplicates.
        query.whereEqualTo(CompanyPriceApply.STATUS, 0);
        query.findInBackground(new FindCallback<CompanyPriceApply>() {
            @Override
            public void done(List<CompanyPriceApply> list, AVException e) {
                if (e == null) {
                    // Any match closes the dialog and shows a toast. With no match, exChange runs
                    // and the dialog stays open until its save finishes.
                    if (list.size() > 0) {
                        loadingDailog.dismiss();
                        ToolKits.toast(context, "你已经申请过了，请耐心等候");
                    } else {
                        exChange();
                    }
                } else {
                    loadingDailog.dismiss();
                    ToolKits.toast(context, "网络错误");
                }
            }
        });
    }

    private void exChange() {
        CompanyPriceApply companyPriceApply = new CompanyPriceApply();
        MLUser mlUser = new MLUser();
        mlUser.setObjectId(UserService.getCurrentUserId());
        Company company = new Company();
        // The application records the current user's company by objectId. Points and stock are not
        // changed here.
        company.setObjectId(UserService.getCurrentUser().getCompany().getObjectId());
        CompanyPrice newCompanyPrice = new CompanyPrice();
        newCompanyPrice.setObjectId(companyPrice.getObjectId());
        companyPriceApply.setUser(mlUser);
        companyPriceApply.setStatus(0);
        companyPriceApply.setCompany(company);
        companyPriceApply.setApplyPrice(newCompanyPrice);
        companyPriceApply.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // The dialog is closed on both outcomes, ending the flow begun in checkIsExChange.
                loadingDailog.dismiss();
                if (e == null) {
                    ToolKits.toast(context, "申请成功");
                } else {
                    ToolKits.toast(context, "网络错误");
                }
            }
        });
    }
}
