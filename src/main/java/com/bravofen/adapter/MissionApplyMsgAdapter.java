/*
 * Lists applications to join a company or group and lets the current user accept or refuse each
 * pending one. getView reuses a row's ViewHolder, whose refreshView fills in the applier's name,
 * phone, avatar, departments and job title and, for status 0, wires the accept and refuse buttons.
 * A click runs the blocking Hyphenate contact or group call on a new thread. For a group or
 * company application it also sends the applier a sendSysMsg notice through LeanCloud and saves
 * the CompanyApply record with the new status, then switches the row to agreed or refused. One
 * loading dialog held by the adapter is shown on each click and dismissed when the action finishes
 * or fails.
 */
package com.bravofen.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.hyphenate.chat.EMClient;
import com.bravofen.R;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.base.MolianContactManager;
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
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissionApplyMsgAdapter extends BaseListAdapter<CompanyApply> {

    /**
     * Same Context the base class keeps as ctx. The worker threads cast it to Activity to post UI
     * updates, so the adapter has to be built with an Activity.
     */
    private Context context;
    /**
     * Maps a department's objectId to the name shown in the row. The constructor replaces this
     * empty default with the caller's map.
     */
    private Map<String, String> departmentNameMap = new HashMap<>();
    /**
     * Shared by all rows. Each new ViewHolder replaces it with a fresh dialog, so clicks on any
     * row show and dismiss the dialog made by the most recently built holder.
     */
    private LoadingDailog loadingDailog;

    public MissionApplyMsgAdapter(Context ctx, List<CompanyApply> companyApplyList, Map<String, String> departmentNameMap) {
        super(ctx, companyApplyList);
        context = ctx;
        this.departmentNameMap = departmentNameMap;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_apply_msg, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // refreshView sets each view's text and visibility from the item, because a recycled row
        // still holds the previous item's state.
        viewHolder.refreshView(datas.get(position), position);

        return convertView;
    }

    private class ViewHolder {
        CircleImageView avator;
        TextView tvuserName;
        TextView tvAccept;
        TextView tvRefuse;
        TextView tvDepartment;
        TextView tvJobTitle;
        TextView tvStatus;
        TextView tvPhone;
        TextView tvPhoneNum;
        CompanyApply msg;
        /**
         * Overwritten on each refreshView and read by the click handlers when they run, so a click
         * uses the group of the item last bound to this holder.
         */
        String groupId = "";
        TextView tvDepartmentTips;
        TextView tvJobTitleTips;

        public ViewHolder(View parent) {
            avator = (CircleImageView) parent.findViewById(R.id.avatar);
            tvPhoneNum = (TextView) parent.findViewById(R.id.tvPhoneNum);
            tvuserName = (TextView) parent.findViewById(R.id.name);
            tvAccept = (TextView) parent.findViewById(R.id.user_state);
            tvRefuse = (TextView) parent.findViewById(R.id.user_state_refuse);
            tvDepartment = (TextView) parent.findViewById(R.id.tvDepartment);
            tvJobTitle = (TextView) parent.findViewById(R.id.tvJobTitle);
            tvStatus = (TextView) parent.findViewById(R.id.tvStatus);
            tvPhoneNum = (TextView) parent.findViewById(R.id.tvPhoneNum);
            tvDepartmentTips = (TextView) parent.findViewById(R.id.tvDepartmentTips);
            tvJobTitleTips = (TextView) parent.findViewById(R.id.tvJobTitleTips);


            loadingDailog = ToolKits.createLoadingDialog(ctx, "请稍等");
        }

        public void refreshView(final CompanyApply item, final int position) {
            msg = item;
            String strDepartment = "";
            // Joins the names of all listed departments with newlines, looked up in
            // departmentNameMap. Ids mapped to Sales and R&D give Sales, a line break, then R&D.
            // With no departments the text stays empty, and the department text and its tip are
            // hidden.
            if (msg.getDepartment() != null && msg.getDepartment().size() > 0) {
                for (Department department : msg.getDepartment()) {
                    if (StringUtils.isEmpty(strDepartment)) {
                        strDepartment = departmentNameMap.get(department.getObjectId());
                    } else {
                        strDepartment = strDepartment + "\n" + departmentNameMap.get(department.getObjectId());
                    }
                }
            }
            tvDepartment.setText("" + strDepartment);
            if (StringUtils.isEmpty(strDepartment)) {
                tvDepartment.setVisibility(View.GONE);
                tvDepartmentTips.setVisibility(View.GONE);
            } else {
                tvDepartment.setVisibility(View.VISIBLE);
                tvDepartmentTips.setVisibility(View.VISIBLE);
            }
            // The string concatenation keeps setText from receiving null. StringUtils.isEmpty on
            // the raw title then decides whether the title and its tip are shown.
            tvJobTitle.setText("" + msg.getJobTitle());
            if (StringUtils.isEmpty(msg.getJobTitle())) {
                tvJobTitle.setVisibility(View.GONE);
                tvJobTitleTips.setVisibility(View.GONE);
            } else {
                tvJobTitle.setVisibility(View.VISIBLE);
                tvJobTitleTips.setVisibility(View.VISIBLE);
            }
            tvPhoneNum.setText("" + msg.getApplier().getNotifyPhone());
            if (StringUtils.isEmpty(msg.getApplier().getNotifyPhone())) {
                tvPhoneNum.setVisibility(View.GONE);
                // tvPhone is never bound to a view
                if (tvPhone != null) {
                    tvPhone.setVisibility(View.GONE);
                }
            } else {
                tvPhoneNum.setVisibility(View.VISIBLE);
            }
            // Prefers the real name from the application and falls back to the applier's nickname.
            // The name is hidden only when both are empty. Visibility is reset to VISIBLE first
            // because a recycled row may have hidden it.
            tvuserName.setText("" + msg.getRealName());
            tvuserName.setVisibility(View.VISIBLE);
            if (StringUtils.isEmpty(msg.getRealName())) {
                if (StringUtils.isEmpty(msg.getApplier().getNickname())) {
                    tvuserName.setVisibility(View.GONE);
                } else {
                    tvuserName.setText("" + msg.getApplier().getNickname());
                }
            }

            // Without an avatar URL the bundled img_avatar drawable is shown, so a recycled row
            // does not keep the previous applier's picture.
            if (!StringUtils.isEmpty(msg.getApplier().getAvatarUrl())) {
                UserService.displayAvatarImage(msg.getApplier().getAvatarUrl(), avator);
            } else {
                UserService.displayRoundDrawableAvatar(R.drawable.img_avatar, avator);
            }

            // set invitation status
            if (msg.getStatus() == 0) {
                tvAccept.setVisibility(View.VISIBLE);
                tvRefuse.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.GONE);
                // add apply or group chat
                if (msg.getApplyCompany() != null) {
                    // A company application targets the company's group id, any other the
                    // Hyphenate id of the applied group. An empty value later makes
                    // acceptInvitation and refuseInvitation treat the item as a contact
                    // invitation.
                    groupId = msg.getApplyCompany().getGroupId();
                } else {
                    groupId = msg.getApplyGroup().getHXGroupId();
                }
                // accept invitation,agree join company
                tvAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!loadingDailog.isShowing()) {
                            loadingDailog.show();
                        }
                        // Only when the application is for the current user's own company is the
                        // applier's _User record fetched first, and acceptance goes ahead only if
                        // that user has no company yet. A user already in a company, a missing
                        // user or a query error shows a toast and closes the dialog. Applications
                        // to other companies or groups are accepted without this check.
                        if (MLApplication.company != null && msg.getApplyCompany() != null &&
                                MLApplication.company.getObjectId().equals(msg.getApplyCompany().getObjectId())) {
                            AVQuery<MLUser> userAVQuery = new AVQuery<MLUser>("_User");
                            userAVQuery.getInBackground(msg.getApplier().getObjectId(), new GetCallback<MLUser>() {
                                @Override
                                public void done(MLUser mlUser, AVException e) {
                                    if (e == null) {
                                        if (mlUser != null) {
                                            if (mlUser.getCompany() == null) {
                                                acceptInvitation(datas.get(position), groupId);
                                            } else {
                                                ToolKits.toast(context, "此人已加入了其他企业");
                                                if (loadingDailog.isShowing()) {
                                                    loadingDailog.dismiss();
                                                }
                                            }
                                        } else {
                                            ToolKits.toast(context, "此人不存在");
                                            if (loadingDailog.isShowing()) {
                                                loadingDailog.dismiss();
                                            }
                                        }
                                    } else {
                                        ToolKits.toast(context, "请检查网络");
                                        if (loadingDailog.isShowing()) {
                                            loadingDailog.dismiss();
                                        }
                                    }
                                }
                            });
                        } else {
                            acceptInvitation(datas.get(position), groupId);
                        }

                    }
                });
                // refuse invitation
                tvRefuse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!loadingDailog.isShowing()) {
                            loadingDailog.show();
                        }
                        refuseInvitation(datas.get(position), groupId);
                    }
                });

            } else if (msg.getStatus() == 1) {
                tvStatus.setText("已同意");
                tvStatus.setVisibility(View.VISIBLE);
                tvAccept.setVisibility(View.GONE);
                tvRefuse.setVisibility(View.GONE);
            } else if (msg.getStatus() == 2) {
                tvStatus.setText("已拒绝");
                tvStatus.setVisibility(View.VISIBLE);
                tvAccept.setVisibility(View.GONE);
                tvRefuse.setVisibility(View.GONE);
            }


            // Opens the applier's profile whatever the status, passing the applier's objectId as
            // the userId extra.
            avator.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ctx.startActivity(new Intent(ctx, UserProfile.class).putExtra("userId", msg.getApplier().getObjectId()));
                }
            });

        }


        /**
         * 同意申请
         *
         * @param msg     加群邀请或者申请msg
         * @param groupId groupId为空，联系人邀请,groupId不为空,加群申请
         */
        private void acceptInvitation(final CompanyApply msg, final String groupId) {
            // Read on the calling thread before the worker starts, so the catch block can put it
            // in front of the exception message.
            final String failMsg = context.getResources().getString(R.string.Agree_with_failure);
            // The Hyphenate calls block and throw on failure, so they run on a new thread, and the
            // contact-case result and failures are posted back through runOnUiThread.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // An empty groupId means a contact invitation. Accepting it through the
                        // contact manager ends the action, and the row is then shown as agreed.
                        if (StringUtils.isEmpty(groupId)) {
                            EMClient.getInstance().contactManager().acceptInvitation(msg.getApplier().getObjectId());
                        } else {// agree with group
                            // For the current user's own company, the Hyphenate group application
                            // is not accepted here, and membership is added by joinCompanyMember
                            // and onAddGroupMember inside acceptApply. For any other target, the
                            // Hyphenate application for the apply group's own HX id is accepted
                            // first.
                            if (MLApplication.company == null || msg.getApplyCompany() == null ||
                                    !MLApplication.company.getObjectId().equals(msg.getApplyCompany().getObjectId())) {
                                EMClient.getInstance().groupManager().acceptApplication(msg.getApplier().getObjectId(), msg.getApplyGroup().getHXGroupId());
                            }
                            acceptApply(msg, groupId);
                            // acceptApply shows the result once all its steps succeed.
                            return;
                        }
                        // update UI
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                // Runs once the contact invitation is accepted.
                                showAccepted(msg);
                            }
                        });

                    } catch (Exception e) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                if (loadingDailog.isShowing()) {
                                    loadingDailog.dismiss();
                                }
                                Toast.makeText(context, failMsg + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }).start();
        }

        /** Closes the dialog, marks the application accepted and shows the row as agreed. */
        private void showAccepted(CompanyApply item) {
            if (loadingDailog.isShowing()) {
                loadingDailog.dismiss();
            }
            // Setting the status on the list item makes a later refreshView of this position draw
            // it as agreed instead of showing the buttons again.
            item.setStatus(1);
            tvStatus.setText("已同意");
            tvStatus.setVisibility(View.VISIBLE);
            tvAccept.setVisibility(View.GONE);
            tvRefuse.setVisibility(View.GONE);
        }

        /**
         * Notifies the applier through the sendSysMsg cloud function. Only after that message
         * succeeds does it add the applier to the company or group, and only once that succeeds is
         * the application marked accepted and the row shown as agreed.
         */
        private void acceptApply(final CompanyApply msg, final String groupId) {
            // The notice names the group when the application has no company, and the company
            // otherwise.
            final String groupName;
            if (msg.getApplyCompany() == null) {
                groupName = msg.getApplyGroup().getName();
            } else {
                groupName = msg.getApplyCompany().getCompanyName();
            }
            // Carries only the existing record's objectId, the current user as handler and status
            // 1, so saving it updates that record instead of creating a new one.
            final CompanyApply apply = new CompanyApply();
            apply.setObjectId(msg.getObjectId());
            MLUser curUser = new MLUser();
            curUser.setObjectId(UserService.getCurrentUserId());
            apply.setHandler(curUser);
            apply.setStatus(1);
            Map<String, Object> params = new HashMap<String, Object>();
            // The sendSysMsg parameters address the applier by objectId and carry a text built
            // from the current user's nickname and groupName.
            params.put("touserId", msg.getApplier().getObjectId());
            params.put("from", "new_msg_notify");
            params.put("msg", UserService.getCurrentUser().getNickname() + "同意你加入" + groupName);
            AVCloud.callFunctionInBackground("sendSysMsg", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, AVException e) {
                    if (e == null) {
                        // Reached only after the message was sent. If sending fails, a toast
                        // shows, the dialog closes and the application stays pending.
                        if (MLApplication.company!=null&&msg.getApplyCompany() != null &&
                                MLApplication.company.getObjectId().equals(msg.getApplyCompany().getObjectId())) {
                            Log.e("==agree", msg.getApplier().getObjectId());
                            // joinCompanyMember adds the applier to the current company. Only its
                            // success saves the application, shows the row as agreed and starts
                            // the follow-up writes below.
                            WebDataService.joinCompanyMember(msg.getApplier().getObjectId(), MLApplication.company.getObjectId(),
                                    new JsonCallBack() {
                                        @Override
                                        public void success(JSONObject response) {
                                            apply.saveInBackground();
                                            showAccepted(msg);
                                            // 保存用户真实姓名
                                            Map<String, Object> params = new HashMap<String, Object>();
                                            // modifyUser copies the real name, departments and job
                                            // title from the application onto the applier's user
                                            // record. Its outcome is only logged, so a failure
                                            // here does not undo the acceptance already shown.
                                            Map<String, Object> obj = new HashMap<String, Object>();
                                            obj.put("realName", msg.getRealName());
                                            obj.put(MLUser.BELONG_TO_DEPARTMENT, msg.getDepartment());
                                            obj.put(MLUser.JOB, msg.getJobTitle());
                                            params.put("userId", msg.getApplier().getObjectId());
                                            params.put("obj", obj);
                                            AVCloud.callFunctionInBackground("modifyUser", params, new FunctionCallback<Object>() {
                                                @Override
                                                public void done(Object object, AVException e) {
                                                    if (e == null) {
                                                        DebugUtils.printLogE("保存真实姓名成功");
                                                    } else {
                                                        DebugUtils.printLogE("保存真实姓名失败：" + e.getMessage());
                                                    }

                                                }
                                            });

                                            // 添加群成员
                                            DebugUtils.printLogE("==getJobTitle", msg.getJobTitle() + " ");
                                            DebugUtils.printLogE("==DEPARTMENT", msg.getDepartment() + " ");
                                            DebugUtils.printLogE("==newMember", StringUtils.isEmpty(msg.getRealName()) ? msg.getApplier().getNickname() : msg.getRealName() + " ");
                                            // Adds the applier to the company group under the real
                                            // name, or under the nickname when no real name was
                                            // given. This call passes true, while the plain-group
                                            // call further down passes false.
                                            MolianContactManager.getInstance().onAddGroupMember(groupId,
                                                    StringUtils.isEmpty(msg.getRealName()) ? msg.getApplier().getNickname() : msg.getRealName(), "", msg.getApplier().getObjectId(), msg.getApplyCompany().getCompanyName(), true);

                                            // 删除其它企业的申请信息
                                            AVQuery<CompanyApply> otherCompanyQuery = new AVQuery<CompanyApply>("CompanyApply");
                                            MLUser mlUser = new MLUser();
                                            mlUser.setObjectId(msg.getApplier().getObjectId());
                                            // Matches the applier's pending (status 0)
                                            // applications that target a company. The delete
                                            // result is ignored.
                                            otherCompanyQuery.whereNotEqualTo(CompanyApply.APPLY_COMPANY, null);
                                            otherCompanyQuery.whereEqualTo(CompanyApply.APPLIER, mlUser);
                                            otherCompanyQuery.whereEqualTo(CompanyApply.STATUS, 0);
                                            otherCompanyQuery.deleteAllInBackground(new DeleteCallback() {
                                                @Override
                                                public void done(AVException e) {

                                                }
                                            });

                                        }

                                        @Override
                                        public void error(WebDataException e) {
                                            // A failed join closes the dialog and shows the error.
                                            // The application record is not saved, so the row
                                            // stays pending and can be accepted again.
                                            if (loadingDailog.isShowing()) {
                                                loadingDailog.dismiss();
                                            }
                                            ToolKits.toast(context, "操作失败：" + e.getMessage());
                                        }
                                    });
                        } else {
                            // For a target other than the current company, the member name comes
                            // from MLCache for the applier's id. The record save is not awaited
                            // before the row is shown as agreed.
                            ArrayList<String> newmembers = new ArrayList<>();
                            newmembers.add(msg.getApplier().getObjectId());
                            MolianContactManager.getInstance().onAddGroupMember(groupId, MLCache.getInvitedNickById(newmembers), "", msg.getApplier().getObjectId(), msg.getApplyGroup().getName(), false);
                            apply.saveInBackground();
                            showAccepted(msg);
                        }
                    } else {
                        ToolKits.toast(context, "发送失败，请检查网络");
                        if (loadingDailog.isShowing()) {
                            loadingDailog.dismiss();
                        }
                    }
                }
            });
        }

        /**
         * Refuses a contact invitation when groupId is empty. Otherwise it declines the applier's
         * Hyphenate group application, sends the applier a refusal notice and saves the record
         * with status 2 and the current user as handler. The notice and the save run in the
         * background without being awaited, so the row is shown as refused as soon as the
         * Hyphenate call returns. A failed notice only shows a toast and a failed save only a
         * DebugUtils toast.
         */
        private void refuseInvitation(final CompanyApply msg, final String groupId) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        if (StringUtils.isEmpty(groupId)) {
                            EMClient.getInstance().contactManager().declineInvitation(msg.getApplier().getObjectId());
                        } else {// decline group application
                            final String groupName;
                            if (msg.getApplyCompany() == null) {
                                groupName = msg.getApplyGroup().getName();
                            } else {
                                groupName = msg.getApplyCompany().getCompanyName();
                            }
                            // Uses the groupId argument, which for a company application is the
                            // company's group id.
                            EMClient.getInstance().groupManager().declineApplication(msg.getApplier().getObjectId(), groupId, "");
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("touserId", msg.getApplier().getObjectId());
                            Log.e("context", msg.getApplier().getObjectId());
                            params.put("from", "new_msg_notify");
                            params.put("msg", UserService.getCurrentUser().getNickname() + "拒绝你加入" + groupName);
                            AVCloud.callFunctionInBackground("sendSysMsg", params, new FunctionCallback<Object>() {
                                @Override
                                public void done(Object object, AVException e) {
                                    if (e != null) {
                                        ToolKits.toast(context, "发送失败，请检查网络");
                                        if (loadingDailog.isShowing()) {
                                            loadingDailog.dismiss();
                                        }
                                    }
                                }
                            });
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
                        // update UI
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                if (loadingDailog.isShowing()) {
                                    loadingDailog.dismiss();
                                }
                                // Stored on the list item so that rebinding this position keeps it
                                // shown as refused.
                                msg.setStatus(2);
                                tvStatus.setText("已拒绝");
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
                                Toast.makeText(context, "拒绝失败" + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
