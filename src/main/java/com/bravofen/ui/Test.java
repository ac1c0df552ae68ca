/*
 * A debug screen of buttons, most of which open another screen or start one backend or chat call
 * so that feature can be tried by hand. onCreate lets xUtils set the layout and fill the injected
 * views, then registers this activity as the single click listener, and onClick dispatches on the
 * tapped view's id. Blocking work, such as leaving or joining a chat group, runs on a plain worker
 * thread and posts dialog dismissal and toasts back with runOnUiThread. Leaving a company touches
 * three places: the chat group, the company member record on the web service, and the cached
 * company in MLApplication and MLCache.
 */
package com.bravofen.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVStatus;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.SaveCallback;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.exceptions.HyphenateException;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.base.MolianContactManager;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.custom.MyAlertDialog;
import com.bravofen.ease.ui.ChatActivity;
import com.bravofen.ease.ui.GroupsActivity;
import com.bravofen.exception.WebDataException;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.model.AndroidErrorInfo;
import com.bravofen.service.LoginService;
import com.bravofen.service.UserService;
import com.bravofen.service.WebDataService;
import com.bravofen.util.ToolKits;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity whose layout comes from the ContentView annotation; every view field below stays null
 * until ViewUtils.inject assigns it.
 */
@ContentView(R.layout.activity_test)
public class Test extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.btnOnLine)
    private Button btnOnLine;
    @ViewInject(R.id.btnCreateCompany)
    private Button btnCreateCompany;
    @ViewInject(R.id.btnGroup)
    private Button btnGroup;
    @ViewInject(R.id.btnApply)
    private Button btnApply;
    @ViewInject(R.id.btnCompanyContact)
    private Button btnCompanyContact;
    @ViewInject(R.id.btnAddGroup)
    private Button btnAddGroup;
    @ViewInject(R.id.btnSetting)
    private Button btnSetting;
    @ViewInject(R.id.btnLogout)
    private Button btnLogout;
    @ViewInject(R.id.btnExitCompany)
    private Button btnExitCompany;
    @ViewInject(R.id.btnStatus)
    private Button btnStatus;
    @ViewInject(R.id.btnRank)
    private Button btnRank;

    @ViewInject(R.id.btnInviteStaff)
    private Button btnInviteStaff;

    @ViewInject(R.id.btnAddMisson)
    private Button btnAddMisson;

    @ViewInject(R.id.btnAddPoint)
    private Button btnAddPoint;

    @ViewInject(R.id.btnUserPlan)
    private Button btnUserPlan;
    @ViewInject(R.id.btnGoTrain)
    private Button btnGoTrain;

    @ViewInject(R.id.btnException)
    private Button btnException;

    @ViewInject(R.id.btnSaveException)
    private Button btnSaveException;

    @ViewInject(R.id.layoutNoCilck)
    private RelativeLayout layoutNoCilck;

    @ViewInject(R.id.btnDownload)
    private Button btnDownload;

    /**
     * Progress dialog shown by exitCompany; the worker thread and web callbacks dismiss it only if
     * it is still showing.
     */
    LoadingDailog mLoadingDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the listener calls below, since it sets the content view and assigns
        // the injected fields those calls dereference.
        ViewUtils.inject(this);
        btnOnLine.setOnClickListener(this);
        btnCreateCompany.setOnClickListener(this);
        btnGroup.setOnClickListener(this);
        btnApply.setOnClickListener(this);
        btnCompanyContact.setOnClickListener(this);
        btnAddGroup.setOnClickListener(this);
        btnSetting.setOnClickListener(this);
        btnExitCompany.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        btnStatus.setOnClickListener(this);


        btnRank.setOnClickListener(this);
        btnInviteStaff.setOnClickListener(this);
        btnAddMisson.setOnClickListener(this);
        btnAddPoint.setOnClickListener(this);
        btnUserPlan.setOnClickListener(this);
        btnGoTrain.setOnClickListener(this);
        btnException.setOnClickListener(this);
        btnSaveException.setOnClickListener(this);
        // The layout gets this listener too, but onClick has no case for its id, so a tap on it
        // reaches default and does nothing.
        layoutNoCilck.setOnClickListener(this);
        btnDownload.setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {

        // Most cases either start an activity, open a confirmation dialog, or start an
        // asynchronous call whose result is shown as a toast.
        switch (view.getId()) {
            case R.id.btnOnLine:
                Intent onlineIntent = new Intent();
                onlineIntent.setClass(this, OnlineLoverActivity.class);
                startActivity(onlineIntent);
                break;
            case R.id.btnCreateCompany:
                // A user who already belongs to a company gets a toast, and the CreateCompany
                // screen is not opened; a signed-in current user is expected here.
                if (UserService.getCurrentUser().getCompany() != null) {
                    ToolKits.toast(this, "你已有企业");
                    break;
                }
                Intent createComIntent = new Intent();
                createComIntent.setClass(this, CreateCompany.class);
                startActivity(createComIntent);
                break;
            case R.id.btnGroup:

                Intent groupIntent = new Intent();
                groupIntent.setClass(this, GroupsActivity.class);
                startActivity(groupIntent);
                break;
            case R.id.btnApply:

                // Parameters for the sendSysMsg cloud function: the recipient id, a from tag
                // marking the message as a join request, and text built from the current nickname.
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("touserId", "5681fa2a00b0f9a15fcbc28c");
                params.put("from", "new_msg_apply");
                params.put("msg", UserService.getCurrentUser().getNickname() + "申请加入群聊");

                // The callback reports success only when e is null; any AVException becomes a
                // network-failure toast.
                AVCloud.callFunctionInBackground("sendSysMsg", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object object, AVException e) {

                        if (e == null) {
                            ToolKits.toast(Test.this, "发送成功");
                        } else {
                            ToolKits.toast(Test.this, "申请失败，请检查网络");
                        }

                    }
                });

                break;

            case R.id.btnCompanyContact:

                startActivity(new Intent(Test.this, CompanyContact.class));

                break;
            case R.id.btnStatus:

                // Builds a status with fixed image and message text and pushes it to the current
                // user's followers.
                AVStatus status = new AVStatus();
                status.setImageUrl("myImageUrl");
                status.setMessage("myMessage");

                AVStatus.sendStatusToFollowersInBackgroud(status, new SaveCallback() {

                    @Override
                    public void done(AVException e) {

                        // This line is logged whether or not e is null, so the user is not told
                        // about a failed send.
                        Log.e("==send", "Send status finished.");
                    }
                });

                break;
            case R.id.btnRank:

                // Opens the join-request screen with a fixed company id and chat group id passed
                // as the companyId and groupId extras.
                startActivity(new Intent(Test.this, ApplyToJoin.class).putExtra("companyId", "5683b4cc00b0f9a1f2377087").putExtra("groupId", "145630644263715288"));

                break;
            case R.id.btnInviteStaff:

                Intent intentInviteStaff = new Intent(Test.this, InviteStaff.class);
                startActivity(intentInviteStaff);

                break;
            case R.id.btnAddGroup:
                // addToGroup does its network work on a worker thread, so this returns right away.
                addToGroup(btnAddGroup);

                break;

            case R.id.btnSetting:

                startActivity(new Intent(Test.this, Setting.class));

                break;

            case R.id.btnExitCompany:

                // Builder-style dialog; the negative button's listener is empty and takes no
                // action of its own.
                MyAlertDialog dialogExitCompany = new MyAlertDialog(Test.this).builder().setMsg("是否离职？")
                        .setTitle("提示").setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });

                dialogExitCompany.setPositiveButton("确定", new View.OnClickListener() {
                    @SuppressLint("SimpleDateFormat")
                    @Override
                    public void onClick(View v) {

                        // Logs the founder id and company name only when a company is cached in
                        // MLApplication.
                        if (MLApplication.company != null) {
                            Log.e("==founder", MLApplication.company.getFounder().getObjectId() + " name:" + MLApplication.company.getCompanyName());
                        }
                        // There are three outcomes. If no company is cached, a toast is shown. If
                        // the current user's id differs from the founder's, the user leaves
                        // through exitCompany with the company's chat group id. If the ids match,
                        // the founder is refused with a toast. For example, with current user id A
                        // and founder id B, exitCompany runs.
                        if (MLApplication.company == null) {
                            ToolKits.toast(Test.this, "没有公司");
                        } else if (MLApplication.company != null && !MLApplication.company.getFounder().getObjectId().equals(UserService.getCurrentUserId())) {
                            exitCompany(MLApplication.company.getGroupId());
                        } else {
                            ToolKits.toast(Test.this, "boss不能退公司");
                        }
                    }
                });

                dialogExitCompany.show();

                break;
            case R.id.btnLogout:

                MyAlertDialog dialog = new MyAlertDialog(Test.this).builder().setMsg("是否退出账号？")
                        .setTitle("退出账号").setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });

                dialog.setPositiveButton("确定", new View.OnClickListener() {
                    @SuppressLint("SimpleDateFormat")
                    @Override
                    public void onClick(View v) {
                        // Logout is handed to a LoginService bound to this activity; nothing here
                        // finishes Test itself.
                        LoginService loginService = new LoginService(Test.this);
                        loginService.logOut();
                    }
                });
                dialog.show();

                break;
            case R.id.btnAddPoint:

                // Adds one point with test reason text; both listener methods are empty, so the
                // result is not shown.
                UserService.addPoint(1, "测试积分", "测试积分", new UserService.UserUpdateListener() {
                    @Override
                    public void onSucceed() {

                    }

                    @Override
                    public void onFail() {

                    }
                });


                break;
            case R.id.btnUserPlan:

                startActivity(new Intent(Test.this, LearnPlanActivity.class));

                break;
            case R.id.btnGoTrain:

                startActivity(new Intent(Test.this, TrainManageActivity.class));

                break;
            case R.id.btnException:

                // deliberately throws to test crash handling
                int i = 1 / 0;

                break;
            case R.id.btnSaveException:

                // Builds an error record with fixed test fields and saves it in the background
                // with no callback, so the outcome is not reported.
                AndroidErrorInfo androidErrorInfo = new AndroidErrorInfo("www.mi.com", "测试异常", "测试json");

                androidErrorInfo.saveInBackground();
                break;
            case R.id.btnDownload:
                startActivity(new Intent(this,DownloadLetvActivity.class));
                break;
            default:
                break;
        }

    }


    /**
     * Removes the current user from the company in two stages: first the chat side on a worker
     * thread, then the server membership record through WebDataService. Because the group is left
     * before membership is deleted, if onExitGroupMember or leaveGroup throws, deleteCompanyMember
     * is never called, and only the catch block's toast appears.
     */
    private void exitCompany(final String groupId) {
        mLoadingDialog = ToolKits.createLoadingDialog(Test.this, "注册中...");
        mLoadingDialog.setText("请稍等");
        mLoadingDialog.show();
        // Read on the calling thread so the worker's catch block can use it as the prefix of its
        // error toast.
        String st = getResources().getString(R.string.Exit_the_group_chat_failure);
        new Thread(new Runnable() {
            public void run() {

                try {

                    // Notifies the group of the departure using the current nickname before the
                    // user actually leaves.
                    MolianContactManager.getInstance().onExitGroupMember(groupId, UserService.getCurrentUser().getNickname(), "", true);

                    // This is a blocking chat call, which is why the sequence runs off the UI
                    // thread; an exception here jumps straight to the catch block.
                    EMClient.getInstance().groupManager().leaveGroup(groupId);

                    // Posts an empty runnable, so nothing on screen changes at this point.
                    runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });

                    WebDataService.deleteCompanyMember(UserService.getCurrentUserId(), new JsonCallBack() {

                        @Override
                        public void success(JSONObject response) {

                            // On success the company is cleared from both the MLApplication field
                            // and MLCache, and then the user object is refreshed in the background
                            // with no callback.
                            ToolKits.toast(Test.this, "你已离职");
                            MLApplication.company = null;
                            MLCache.deleteCompany();

                            UserService.getCurrentUser().refreshInBackground(null);

                            if (mLoadingDialog.isShowing()) {
                                mLoadingDialog.dismiss();
                            }

                            // Closes this screen and, if a ChatActivity instance is recorded, that
                            // chat screen as well.
                            Test.this.finish();

                            if (ChatActivity.activityInstance != null)
                                ChatActivity.activityInstance.finish();

                        }

                        @Override
                        public void error(WebDataException e) {

                            // On a web error the chat group has already been left; only the dialog
                            // and a toast are handled here, and the cached company is kept.
                            if (mLoadingDialog.isShowing()) {
                                mLoadingDialog.dismiss();
                            }

                            ToolKits.toast(Test.this, "离职失败，请检查网络");


                        }

                    });
                } catch (final Exception e) {
                    // Any exception from the steps above is shown on the UI thread as the resource
                    // message followed by the exception's own message.
                    runOnUiThread(new Runnable() {
                        public void run() {

                            if (mLoadingDialog.isShowing()) {
                                mLoadingDialog.dismiss();
                            }

                            Toast.makeText(getApplicationContext(), st + " " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Group fetched by addToGroup's worker thread and read afterwards by the runnable it posts to
     * the UI thread; it stays null until the first fetch.
     */
    EMGroup group = null;

    /**
     * 申请加入群聊
     *
     * @param view
     */
    public void addToGroup(View view) {
        // All strings are read up front on the UI thread and kept final so the worker and its
        // runnables can use them.
        final String st1 = getResources().getString(R.string.Is_sending_a_request);
        final String st2 = getResources().getString(R.string.Request_to_join);
        final String st3 = getResources().getString(R.string.send_the_request_is);
        final String st4 = getResources().getString(R.string.Join_the_group_chat);
        final String st5 = getResources().getString(R.string.Failed_to_join_the_group_chat);
        // Stays up until the worker posts a result; touches outside it do not dismiss it.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(st1);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    //join by group id
                    String groupid = "148206456347296796";
                    // Fetches the group from the server with a blocking call, using a fixed group
                    // id.
                    group = EMClient.getInstance().groupManager().getGroupFromServer(groupid);
                    // Members-only groups need the owner's approval, so an application is filed
                    // with st2 as its reason and the owner is told through the sendSysMsg cloud
                    // function. Open groups are joined directly.
                    if (group.isMembersOnly()) {
                        EMClient.getInstance().groupManager().applyJoinToGroup(groupid, st2);

                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("touserId", group.getOwner());
                        params.put("from", "new_msg_apply");
                        params.put("msg", UserService.getCurrentUser().getNickname() + "申请加入" + group.getGroupName());

                        // This callback shows its own toast, separate from the one posted below,
                        // so a members-only request can produce two toasts.
                        AVCloud.callFunctionInBackground("sendSysMsg", params, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, AVException e) {

                                if (e == null) {
                                    ToolKits.toast(Test.this, st3);
                                } else {
                                    ToolKits.toast(Test.this, "发送失败，请检查网络");
                                }

                            }
                        });
                    } else {

                        EMClient.getInstance().groupManager().joinGroup(groupid);
                    }
                    // The same isMembersOnly check picks the toast: the request-sent text for
                    // members-only groups, and the joined text otherwise.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            if (group.isMembersOnly())
                                Toast.makeText(Test.this, st3, Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(Test.this, st4, Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (final HyphenateException e) {
                    // Only HyphenateException is caught; the dialog is dismissed, and st5 is shown
                    // followed by the exception message.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            Toast.makeText(Test.this, st5 + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }


}
