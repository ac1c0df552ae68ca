/*
 * Binds one company or group join application to a RecyclerView row and lets the viewer accept or
 * refuse it. setData fills in the applicant's departments, job title, phone, name and avatar, and
 * hides each value with its label when the value is empty. It then switches on the application
 * status: a pending row gets accept and refuse listeners, and a settled row shows a fixed status
 * label. Accepting calls handleApply directly when MLApplication.company is the company applied
 * to; otherwise acceptInvitation first accepts through the EMClient chat SDK on a background
 * thread and then calls handleApply. The click listeners show the holder's loading dialog, and the
 * callbacks dismiss it.
 */
package com.bravofen.holder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.SaveCallback;
import com.hyphenate.chat.EMClient;
import com.bravofen.R;
import com.bravofen.base.MLApplication;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.exception.WebDataException;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.model.CompanyApply;
import com.bravofen.model.Department;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.service.WebDataService;
import com.bravofen.ui.UserProfile;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MemberApplyViewHolder  extends RecyclerView.ViewHolder {
    CircleImageView avator;
    TextView tvPhoneNum, tvuserName, tvAccept, tvRefuse, tvDepartment, tvJobTitle, tvStatus, tvPhone, tvDepartmentTips, tvJobTitleTips;
    CompanyApply companyApply;
    /**
     * Chat group id picked in setData for a pending application. The click listeners read this
     * field when clicked, so a later setData on a recycled holder replaces the id they use.
     */
    String groupId = "";
    /**
     * Maps department object ids to display names; each setData call replaces it with the caller's
     * map.
     */
    private Map<String, String> departmentNameMap = new HashMap<>();
    private Context context;
    /**
     * One loading dialog per holder, created once in the constructor and reused by every accept or
     * refuse action on this row.
     */
    private LoadingDailog loadingDailog;

    /**
     * Looks up each row view once. The user_state and user_state_refuse views act as the accept
     * and refuse buttons.
     */
    public MemberApplyViewHolder(View itemView) {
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
     * Rebinds every view from item, so a recycled holder shows no values left from the previous
     * row. The item and map are kept in fields for the listeners and later calls.
     */
    public void setData(final CompanyApply item, Map<String, String> departmentNameMap) {
        this.departmentNameMap = departmentNameMap;
        companyApply = item;
        String strDepartment = "";
        // Department names are joined with newlines, e.g. two departments mapped to "Sales" and
        // "Ops" give "Sales\nOps". A null department is skipped.
        if (companyApply.getDepartment() != null && companyApply.getDepartment().size() > 0 && departmentNameMap != null)
        {
            for (Department department : companyApply.getDepartment())
            {
                // While strDepartment is still empty, the next name replaces it rather than being
                // appended, so the first name gets no leading newline.
                if (StringUtils.isEmpty(strDepartment)) {
                    if (department != null)
                        strDepartment = departmentNameMap.get(department.getObjectId());
                } else if (department != null) {
                    strDepartment += "\n" + departmentNameMap.get(department.getObjectId());
                }
            }
        }
        tvDepartment.setText(strDepartment + "");
        // The text is set before the emptiness check, and an empty result hides both the value and
        // its tips label.
        if (StringUtils.isEmpty(strDepartment)) {
            tvDepartment.setVisibility(View.GONE);
            tvDepartmentTips.setVisibility(View.GONE);
        } else {
            tvDepartment.setVisibility(View.VISIBLE);
            tvDepartmentTips.setVisibility(View.VISIBLE);
        }

        tvJobTitle.setText(companyApply.getJobTitle() + "");
        if (StringUtils.isEmpty(companyApply.getJobTitle())) {
            tvJobTitle.setVisibility(View.GONE);
            tvJobTitleTips.setVisibility(View.GONE);
        } else {
            tvJobTitle.setVisibility(View.VISIBLE);
            tvJobTitleTips.setVisibility(View.VISIBLE);
        }
        // The phone number and its tvPhone label are shown or hidden together.
        tvPhoneNum.setText(companyApply.getApplier().getNotifyPhone() + "");
        if (StringUtils.isEmpty(companyApply.getApplier().getNotifyPhone())) {
            tvPhoneNum.setVisibility(View.GONE);
            tvPhone.setVisibility(View.GONE);
        } else {
            tvPhoneNum.setVisibility(View.VISIBLE);
            tvPhone.setVisibility(View.VISIBLE);
        }

        // The name falls back from the application's real name to the applier's nickname, and the
        // view is hidden only when both are empty. Visibility is reset to VISIBLE first because an
        // earlier bind may have hidden it.
        tvuserName.setText(companyApply.getRealName() + "");
        tvuserName.setVisibility(View.VISIBLE);
        if (StringUtils.isEmpty(companyApply.getRealName())) {
            if (StringUtils.isEmpty(companyApply.getApplier().getNickname())) {
                tvuserName.setVisibility(View.GONE);
            } else {
                tvuserName.setText(companyApply.getApplier().getNickname() + "");
                tvuserName.setVisibility(View.VISIBLE);
            }
        }
        //头像
        if (!StringUtils.isEmpty(companyApply.getApplier().getAvatarUrl())) {
            UserService.displayAvatarImage(companyApply.getApplier().getAvatarUrl(), avator);
        } else {
            UserService.displayRoundDrawableAvatar(R.drawable.img_avatar, avator);
        }
        //0未处理 1 同意 2不同意
        if(companyApply.getStatus()==0){
            tvAccept.setVisibility(View.VISIBLE);
            tvRefuse.setVisibility(View.VISIBLE);
            tvStatus.setVisibility(View.GONE);
            // An application to a company uses the company's group id; otherwise the applied
            // group's HX group id is used.
            if (companyApply.getApplyCompany() != null)
                groupId = companyApply.getApplyCompany().getGroupId();
            else
                groupId = companyApply.getApplyGroup().getHXGroupId();
            tvAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!loadingDailog.isShowing()) {
                        loadingDailog.show();
                    }
                    // When the logged-in company is the one applied to, only the server record is
                    // updated (type 0). In every other case acceptInvitation first accepts through
                    // the chat SDK.
                    if (MLApplication.company != null && companyApply.getApplyCompany() != null && MLApplication.company.getObjectId().equals(companyApply.getApplyCompany().getObjectId())) {
                        handleApply(companyApply,groupId,0);

                    } else
                        acceptInvitation(companyApply, groupId);
                }
            });
            tvRefuse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!loadingDailog.isShowing()) {
                        loadingDailog.show();
                    }
                    // Refusing only updates the server record with type 1 and makes no chat SDK
                    // call.
                    handleApply(companyApply,groupId,1);
                }
            });

        }
        else if(companyApply.getStatus()==1){
            tvStatus.setText("已同意");
            tvStatus.setVisibility(View.VISIBLE);
            tvAccept.setVisibility(View.GONE);
            tvRefuse.setVisibility(View.GONE);
        }
        else if(companyApply.getStatus()==2){
            tvStatus.setText("已拒绝");
            tvStatus.setVisibility(View.VISIBLE);
            tvAccept.setVisibility(View.GONE);
            tvRefuse.setVisibility(View.GONE);
        }
        // Opens the applier's profile, passing the applier's object id under the "userId" extra.
        avator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, UserProfile.class).putExtra("userId", companyApply.getApplier().getObjectId()));
            }
        });
    }

    /**
     * Runs the chat SDK acceptance off the main thread. With no group id, the applier is accepted
     * as a contact; otherwise the applier is accepted into the group. The exception is when the
     * logged-in company owns the applied company, in which case the empty statement skips the SDK
     * call.
     */
    private void acceptInvitation(final CompanyApply msg, final String groupId) {
        // The failure text is read on the calling thread before the worker starts, so the error
        // path only has to join it with the exception message.
        final String st1 = context.getResources().getString(R.string.Agree_with_failure);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // 同意邀请
                    if (StringUtils.isEmpty(groupId)) {
                        EMClient.getInstance().contactManager().acceptInvitation(msg.getApplier().getObjectId());
                    } else {
                        // The empty statement on this branch means the creator's own company needs
                        // no SDK call; control falls through to handleApply below.
                        if (MLApplication.company != null && msg.getApplyCompany() != null && MLApplication.company.getObjectId().equals(msg.getApplyCompany().getObjectId()))// 创建者同意，相当于公司同意入群
                            ;
                        else
                            EMClient.getInstance().groupManager().acceptApplication(msg.getApplier().getObjectId(), msg.getApplyGroup() != null ? msg.getApplyGroup().getHXGroupId() : groupId);
                    }
                    // Reached only when the SDK step returns without throwing, so a chat failure
                    // never sends the decision to the server. This call is made from the worker
                    // thread.
                    handleApply(msg,groupId,0);
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvStatus.setText("已同意");
                            tvStatus.setVisibility(View.VISIBLE);
                            tvAccept.setVisibility(View.GONE);
                            tvRefuse.setVisibility(View.GONE);
                        }
                    });


                } catch (final Exception e) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            if (loadingDailog.isShowing()) {
                                loadingDailog.dismiss();
                            }
                            Toast.makeText(context, st1 + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }).start();

    }

    /**
     * Sends the application's object id as a one-element list, with type 0 to agree or 1 to
     * refuse. On success, both branches set the status label and hide the buttons; on error, the
     * buttons stay and a toast shows the message.
     */
    private void handleApply(final CompanyApply msg, String groupId, final int type) {
        Log.e("==agree",msg.getApplier().getObjectId());
        ArrayList<String> list=new ArrayList<String>();
        list.add(msg.getObjectId());
        WebDataService.handleApplyCompany(list, type, new JsonCallBack() {
            @Override
            public void success(JSONObject response) {
                if (loadingDailog.isShowing()) {
                    loadingDailog.dismiss();
                }
                // Maps the request type to the status codes setData switches on: type 0 gives
                // status 1, and type 1 gives status 2. A later rebind of this same model then
                // shows the settled label.
                msg.setStatus(type == 0 ? 1 : 2);
                switch (type) {
                    case 0:
                        tvStatus.setText("已同意");
                        tvStatus.setVisibility(View.VISIBLE);
                        tvAccept.setVisibility(View.GONE);
                        tvRefuse.setVisibility(View.GONE);
                        break;
                    case 1:
                        tvStatus.setText("已拒绝");
                        tvStatus.setVisibility(View.VISIBLE);
                        tvAccept.setVisibility(View.GONE);
                        tvRefuse.setVisibility(View.GONE);
                        break;
                }

            }
            @Override
            public void error(WebDataException e) {
                if (loadingDailog.isShowing()) {
                    loadingDailog.dismiss();
                }
                ToolKits.toast(context, "操作失败：" + e.getMessage());
            }
        });

    }

    // 拒绝
    private void refuseInvitation(final CompanyApply msg, final String groupId) {
        // Declines on a worker thread. With no group id, the applier's contact invitation is
        // declined; otherwise the group application is declined, a system message is sent to the
        // applier, and the record is saved as refused.
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (StringUtils.isEmpty(groupId)) {
                        EMClient.getInstance().contactManager().declineInvitation(msg.getApplier().getObjectId());
                    } else {
                        String groupName;
                        // The group name in the message comes from the applied group when there is
                        // no applied company, and from the company name otherwise.
                        if (msg.getApplyCompany() == null) {
                            groupName = msg.getApplyGroup().getName();
                        } else
                            groupName = msg.getApplyCompany().getCompanyName();
                        EMClient.getInstance().groupManager()
                                .declineApplication(msg.getApplier().getObjectId(), groupId, "");
                        // 发送消息给申请人
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("touserId", msg.getApplier().getObjectId());
                        Log.e("context",msg.getApplier().getObjectId());
                        params.put("from", "new_msg_notify");
                        params.put("missionApplyRecord", UserService.getCurrentUser().getNickname() + "拒绝你加入" + groupName);
                        // The cloud function and the save below run in the background. The row
                        // switches to refused without waiting for either, and the message callback
                        // dismisses the dialog only when it fails.
                        AVCloud.callFunctionInBackground("sendSysMsg", params, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object o, AVException e) {
                                if (e != null) {
                                    ToolKits.toast(context, "发送失败，请检查网络");
                                    if (loadingDailog.isShowing()) {
                                        loadingDailog.dismiss();
                                    }
                                }
                            }
                        });
                        // A new CompanyApply with msg's object id is built and saved instead of
                        // msg itself. It sets the current user as handler and status 2, which is
                        // the refused code.
                        CompanyApply apply = new CompanyApply();
                        apply.setObjectId(msg.getObjectId());
                        MLUser curUser = new MLUser();
                        curUser.setObjectId(UserService.getCurrentUserId());
                        apply.setHandler(curUser);
                        apply.setStatus(2);
                        apply.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e != null) {
                                    DebugUtils.showToastShortTest(context, e.getCode() + e.getMessage());
                                }
                            }
                        });

                    }
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDailog.isShowing()) {
                                loadingDailog.dismiss();
                            }
                            tvStatus.setText("已拒绝");
                            tvStatus.setVisibility(View.VISIBLE);
                            tvAccept.setVisibility(View.GONE);
                            tvRefuse.setVisibility(View.GONE);
                        }
                    });

                } catch (final Exception ex) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDailog.isShowing()) {
                                loadingDailog.dismiss();
                            }
                            Toast.makeText(context, "拒绝失败" + ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }).start();
    }

}
