/*
 * Binds one mission application record to a RecyclerView row and lets the viewer accept or refuse
 * it. setData shows the applying user's departments, job, phone, name and avatar, and hides each
 * value with its label when the value is empty. It then either wires accept and refuse buttons for
 * a pending record or shows a fixed status label. Both buttons send the record's id to
 * WebDataService.handleApplyMission through acceptApply or refuseApply. These share the holder's
 * loading dialog and, on success, write the new status into the record and update the row.
 */
package com.bravofen.holder;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.exception.WebDataException;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.model.Department;
import com.bravofen.model.MissionApplyRecord;
import com.bravofen.service.UserService;
import com.bravofen.service.WebDataService;
import com.bravofen.ui.UserProfile;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MissionApplyViewHolder  extends RecyclerView.ViewHolder {
    CircleImageView avator;
    TextView tvPhoneNum, tvuserName, tvAccept, tvRefuse, tvDepartment, tvJobTitle, tvStatus, tvPhone, tvDepartmentTips, tvJobTitleTips;
    MissionApplyRecord missionApplyRecord;
    /**
     * Department object id to display name; each setData call replaces it with the caller's map.
     */
    private Map<String, String> departmentNameMap = new HashMap<>();
    private Context context;
    /**
     * Created once in the constructor and shared by acceptApply and refuseApply, which show it
     * only if it is not already showing.
     */
    private LoadingDailog loadingDailog;

    public MissionApplyViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        avator = (CircleImageView) itemView.findViewById(R.id.avatar);
        tvPhoneNum = (TextView) itemView.findViewById(R.id.tvPhoneNum);
        tvuserName = (TextView) itemView.findViewById(R.id.name);
        tvAccept = (TextView) itemView.findViewById(R.id.user_state);
        tvRefuse = (TextView) itemView.findViewById(R.id.user_state_refuse);
        tvDepartment = (TextView) itemView.findViewById(R.id.tvDepartment);
        tvJobTitle = (TextView) itemView.findViewById(R.id.tvJobTitle);
        tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
        tvPhone = (TextView) itemView.findViewById(R.id.tvPhone);
        tvDepartmentTips = (TextView) itemView.findViewById(R.id.tvDepartmentTips);
        tvJobTitleTips = (TextView) itemView.findViewById(R.id.tvJobTitleTips);
        loadingDailog = ToolKits.createLoadingDialog(itemView.getContext(), "请稍等");
    }

    /**
     * Every displayed value here comes from the record's user, not from the record itself; only
     * the status and object id are read from the record.
     */
    public void setData(final MissionApplyRecord item, Map<String, String> departmentNameMap) {
        this.departmentNameMap = departmentNameMap;
        missionApplyRecord = item;
        String strDepartment = "";
        // Departments come from the user's belongToDepartment list and are joined with newlines;
        // for example, names A and B give "A\nB". The first name replaces the empty string instead
        // of being appended.
        if (missionApplyRecord.getUser().getBelongToDepartment() != null && missionApplyRecord.getUser().getBelongToDepartment().size() > 0)
        {
            for (Department department : missionApplyRecord.getUser().getBelongToDepartment())
            {
                if (StringUtils.isEmpty(strDepartment)) {
                    strDepartment = departmentNameMap.get(department.getObjectId());
                } else {
                    strDepartment += "\n" + departmentNameMap.get(department.getObjectId());
                }
            }
        }
        tvDepartment.setText(strDepartment + "");
        if (StringUtils.isEmpty(strDepartment)) {
            tvDepartment.setVisibility(View.GONE);
            tvDepartmentTips.setVisibility(View.GONE);
        } else {
            tvDepartment.setVisibility(View.VISIBLE);
            tvDepartmentTips.setVisibility(View.VISIBLE);
        }

        // The job text and its tips label are hidden together when the user's job is empty.
        tvJobTitle.setText(missionApplyRecord.getUser().getJob() + "");
        if (StringUtils.isEmpty(missionApplyRecord.getUser().getJob())) {
            tvJobTitle.setVisibility(View.GONE);
            tvJobTitleTips.setVisibility(View.GONE);
        } else {
            tvJobTitle.setVisibility(View.VISIBLE);
            tvJobTitleTips.setVisibility(View.VISIBLE);
        }
        tvPhoneNum.setText(missionApplyRecord.getUser().getNotifyPhone() + "");
        if (StringUtils.isEmpty(missionApplyRecord.getUser().getNotifyPhone())) {
            tvPhoneNum.setVisibility(View.GONE);
            tvPhone.setVisibility(View.GONE);
        } else {
            tvPhoneNum.setVisibility(View.VISIBLE);
            tvPhone.setVisibility(View.VISIBLE);
        }

        // The name falls back from the real name to the nickname and is hidden only when both are
        // empty. It is reset to VISIBLE first because an earlier bind may have hidden it.
        tvuserName.setText(missionApplyRecord.getUser().getRealName() + "");
        tvuserName.setVisibility(View.VISIBLE);
        if (StringUtils.isEmpty(missionApplyRecord.getUser().getRealName())) {
            if (StringUtils.isEmpty(missionApplyRecord.getUser().getNickname())) {
                tvuserName.setVisibility(View.GONE);
            } else {
                tvuserName.setText(missionApplyRecord.getUser().getNickname() + "");
                tvuserName.setVisibility(View.VISIBLE);
            }
        }
        //头像
        if (!StringUtils.isEmpty(missionApplyRecord.getUser().getAvatarUrl())) {
            UserService.displayAvatarImage(missionApplyRecord.getUser().getAvatarUrl(), avator);
        } else {
            UserService.displayRoundDrawableAvatar(R.drawable.img_avatar, avator);
        }
        //0未处理 1 同意 2不同意
        if(missionApplyRecord.getStatus()==0){
            tvAccept.setVisibility(View.VISIBLE);
            tvRefuse.setVisibility(View.VISIBLE);
            tvStatus.setVisibility(View.GONE);
            tvAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click builds a one-element list from the record held in the field at
                    // click time, so it always acts on the record most recently bound to this
                    // holder.
                    ArrayList<String> list=new ArrayList<String>();
                    list.add(missionApplyRecord.getObjectId());
                    acceptApply(list);
                }
            });
            tvRefuse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> list=new ArrayList<String>();
                    list.add(missionApplyRecord.getObjectId());
                    refuseApply(list);
                }
            });

        }
        else if(missionApplyRecord.getStatus()==1){
            tvStatus.setText("已同意");
            tvStatus.setVisibility(View.VISIBLE);
            tvAccept.setVisibility(View.GONE);
            tvRefuse.setVisibility(View.GONE);
        }
        else if(missionApplyRecord.getStatus()==2){
            tvStatus.setText("已拒绝");
            tvStatus.setVisibility(View.VISIBLE);
            tvAccept.setVisibility(View.GONE);
            tvRefuse.setVisibility(View.GONE);
        }
        // Opens the profile of the applying user, passing that user's object id under the "userId"
        // extra.
        avator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, UserProfile.class).putExtra("userId", missionApplyRecord.getUser().getObjectId()));
            }
        });
    }

    /**
     * Sends type 0 (agree) for the given record ids. On success the record is marked accepted (1),
     * and the row shows the agreed label and hides both buttons; on error the buttons stay so the
     * action can be retried.
     */
    private void acceptApply(ArrayList<String> list) {
        if (!loadingDailog.isShowing()) {
            loadingDailog.show();
        }
        WebDataService.handleApplyMission(list, 0, new JsonCallBack() {
            @Override
            public void success(JSONObject response) {
                loadingDailog.dismiss();
                // The status is written through put on the "status" key; 1 is the agreed code that
                // setData checks on a later bind.
                missionApplyRecord.put("status", 1);
                tvStatus.setText("已同意");
                tvStatus.setVisibility(View.VISIBLE);
                tvAccept.setVisibility(View.GONE);
                tvRefuse.setVisibility(View.GONE);
            }
            @Override
            public void error(WebDataException e) {
                loadingDailog.dismiss();
                // The error toast uses the item view's context and leaves both buttons visible.
                ToolKits.toast(itemView.getContext(),"错误:"+ e.getMessage());
            }
        });
    }
    /**
     * Sends type 1 (refuse). Both callbacks dismiss the dialog, and only success marks the record
     * refused (2) and switches the row to the refused label.
     */
    private void refuseApply(ArrayList<String> list) {
        if (!loadingDailog.isShowing()) {
            loadingDailog.show();
        }
        WebDataService.handleApplyMission(list, 1, new JsonCallBack() {
            @Override
            public void success(JSONObject response) {
                loadingDailog.dismiss();
                // Writes 2, the refused code, so a rebind of this record shows the refused label
                // without any buttons.
                missionApplyRecord.put("status", 2);
                tvStatus.setText("已拒绝");
                tvStatus.setVisibility(View.VISIBLE);
                tvAccept.setVisibility(View.GONE);
                tvRefuse.setVisibility(View.GONE);
            }

            @Override
            public void error(WebDataException e) {
                loadingDailog.dismiss();
                ToolKits.toast(itemView.getContext(),"错误:"+ e.getMessage());
            }
        });
    }

}
