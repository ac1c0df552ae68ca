/*
 * Lists companies from a search in a ListView, with each row showing an avatar, name, company
 * number and authentication badge. A row's join button first checks that the user belongs to no
 * company. It then queries CompanyApply for an application by this user to this company with
 * status 0. If one exists, the user is told to wait; otherwise ApplyToJoin opens with the
 * company's ids and name. Rows reuse their views through a ViewHolder stored in the view's tag.
 */
package com.bravofen.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.bravofen.R;
import com.bravofen.base.MLCache;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.Company;
import com.bravofen.model.CompanyApply;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.ui.ApplyToJoin;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class SearchCompanyAdapter extends BaseListAdapter<Company> {

    private Context context;
    final int TYPE_CALL = 0;
    final int TYPE_USER = 1;
    private MLUser curUser = new MLUser();
    private int i = 0;
    private ArrayList<String> userLikeID = new ArrayList<String>();
    private List<com.bravofen.model.MLUser> user;

    public SearchCompanyAdapter(Context ctx) {
        super(ctx);
        context = ctx;
    }

    public SearchCompanyAdapter(Context ctx, List<Company> datas) {
        super(ctx, datas);
        context = ctx;
    }

    @Override
    public int getViewTypeCount() {
        // All rows share the single em_row_group layout.
        return 1;
    }

    @Override
    public int getCount() {
        // Returns 0 for a null or empty list, so getView is never asked for rows.
        return (datas != null && datas.size() > 0) ? datas.size() : 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // A fresh view gets a new holder stored as its tag, and a recycled view brings its holder
        // back, so findViewById runs once per view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.em_row_group, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.refreshView(datas.get(position), position);

        return convertView;
    }

    public class ViewHolder {
        private View parent;
        Company item;
        CircleImageView imgAvatar;
        TextView tvuserName, tvApplyToJoin, tvCompanyId, isCompany;
        public LoadingDailog loading;

        public ViewHolder(View parent) {
            this.parent = parent;
            imgAvatar = (CircleImageView) parent.findViewById(R.id.avatar);
            tvuserName = (TextView) parent.findViewById(R.id.name);
            tvApplyToJoin = (TextView) parent.findViewById(R.id.tvApplyToJoin);
            tvCompanyId = (TextView) parent.findViewById(R.id.tvCompanyId);
            isCompany = (TextView) parent.findViewById(R.id.isCompany);
            // The dialog is created with one text, and setText replaces it before the dialog is
            // ever shown.
            loading = ToolKits.createLoadingDialog(ctx, "提交中..");
            loading.setText("加载中");
        }

        /**
         * Stores item in the field that checkiIsApplytThisCompany later reads, so a tap always
         * acts on the company last shown in this row.
         */
        public void refreshView(final Company item, int i) {
            this.item = item;
            //自定义头像
            if (!StringUtils.isEmpty(item.getAvatarUrl()))
                UserService.displayOptionsBigImage(item.getAvatarUrl(), imgAvatar);
            else//默认图片
                UserService.displayImage(R.drawable.ease_company_icon, imgAvatar);
            tvuserName.setText(item.getCompanyName());
            tvCompanyId.setText("企业号" + item.getComId());
            // The badge shows only when the authentication value is exactly 1. Any other value
            // hides it, which also clears a badge left over in a recycled row.
            if (item.getIsAuthenticate() == 1) {
                isCompany.setVisibility(View.VISIBLE);
            } else {
                isCompany.setVisibility(View.GONE);
            }
            tvApplyToJoin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Users who already have a company get a toast and no query is sent.
                    if (MLCache.getMyCompany() == null) {
                        checkiIsApplytThisCompany();
                    } else {
                        ToolKits.toast(ctx, "你已经加入了企业");
                    }
                }
            });
        }

        private void checkiIsApplytThisCompany() {
            loading.show();
            AVQuery<CompanyApply> query = new AVQuery<>("CompanyApply");
            // Objects that carry only an object id are enough to match the applier and company
            // columns.
            MLUser curUser = new MLUser();
            curUser.setObjectId(UserService.getCurrentUserId());
            Company company = new Company();
            company.setObjectId(item.getObjectId());
            query.whereEqualTo(CompanyApply.APPLY_COMPANY, company);
            query.whereEqualTo(CompanyApply.APPLIER, curUser);
            // Only applications with status 0 count. A match shows the wait message, so any other
            // status lets the user apply again.
            query.whereEqualTo(CompanyApply.STATUS, 0);
            query.findInBackground(new FindCallback<CompanyApply>() {
                @Override
                public void done(List<CompanyApply> list, AVException e) {
                    // The dialog closes before the result is checked, on both success and error.
                    loading.dismiss();
                    if (e == null) {
                        if (list.size() > 0) {
                            ToolKits.toast(ctx, "你已申请加入过了，请耐心等候");
                        } else {
                            Intent intent = new Intent(ctx, ApplyToJoin.class);
                            intent.putExtra("companyId", item.getObjectId());
                            intent.putExtra("groupId", item.getGroupId());
                            intent.putExtra("companyName", item.getCompanyName());
                            ctx.startActivity(intent);
                        }
                    } else {
                        ToolKits.toast(ctx, "网络错误");
                    }
                }
            });
        }
    }
}
