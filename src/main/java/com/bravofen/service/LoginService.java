/*
 * Signs a user in, either by phone and password or by third-party auth data, through the LeanCloud
 * AVUser API, then carries the session through to the chat client and the main screen. A banned
 * account (status 1) is logged out, and a user whose profile is not yet inited is sent to
 * CreateUserInfo. Otherwise the flow subscribes push channels (phone login only), loads the user's
 * Company if one is set, logs into the Hyphenate chat client, and ends in initData. initData
 * records the login time and device info, loads groups and conversations, and opens MainActivity.
 * Each step starts the next from its async callback, and all of them share ctx, which is cast to
 * Activity throughout, and the single loading dialog. logOut undoes the session: it drops push
 * channels, logs out of chat, clears the cache and returns to Login.
 */
package com.bravofen.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.RefreshCallback;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.bravofen.R;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.base.MLContext;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.ease.helper.EaseHelper;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.CreateUserInfo;
import com.bravofen.ui.Login;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.Splash;
import com.bravofen.ui.VerifySmsCode;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.MD5;
import com.bravofen.util.ShareReferanceUtils;
import com.bravofen.util.ToolKits;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LoginService {
    /**
     * Set false on the failure paths of login and of the chat login, and set true by initData only
     * if the activity is not finishing by then.
     */
    private boolean isLogin = false;
    /**
     * Set true once the register cloud function succeeds, so a later registerHuanxin call skips
     * registration and goes straight to loginHuanxin; reset to false when registration fails so
     * the next call retries.
     */
    private boolean isRegisterHuanxin = false;
    /**
     * Must be an Activity, since most methods cast it to Activity to finish it, run code on its UI
     * thread or check whether it is the Splash screen.
     */
    private Context ctx;
    String uid = null;
    String access_token = null;
    String expiresAt = null;
    String reg_uid = null;
    String reg_access_token = null;
    String reg_expiresAt = null;

    private LoginService.loginCompleteListener mLoginCompleteListener;

    private PackageInfo info = null;
    private PackageManager manager;


    MLCache mlCache;
    /**
     * One loading dialog shared by the whole login chain. Each step shows it only if it is not
     * already showing, and the ending branches dismiss it, so it stays up across the async
     * hand-offs.
     */
    private LoadingDailog mLoadingDialog;

    /**
     * LoginService构造函数
     */
    public LoginService(Context context) {
        ctx = context;
        mLoadingDialog = ToolKits.createLoadingDialog(ctx, "登陆中...");
        mLoadingDialog.setText("加载中");
    }

    /**
     * Login
     */
    public void login(final String phone, final String passwordStr) {


        // Built once before the async call so that every error branch below reuses it, changing
        // only the message text and the button's click action.
        final Dialog dialog = new Dialog(ctx, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_login_fail);
        final TextView btn_sure = (TextView) dialog.findViewById(R.id.btn_sure);
        btn_sure.setTextColor(ctx.getResources().getColor(R.color.main_text_color_blue));
        final TextView txt_msg = (TextView) dialog.findViewById(R.id.txt_msg);
        // The length test runs first, so an empty phone shows the format message. The else-if
        // below is therefore reached with an 11-character phone, and it only rejects an empty
        // password.
        if (phone.length() != 11) {
            ToolKits.toast(ctx, "手机号码格式错误");
        } else if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(passwordStr)) {
            mLoadingDialog.setTitle("登录中");
            // Auto-login from the Splash screen runs without showing the loading dialog.
            if (!((Activity) ctx instanceof Splash) && !mLoadingDialog.isShowing()) {
                mLoadingDialog.show();
            }
            MLUser.logInInBackground(phone, passwordStr, new LogInCallback<AVUser>() {

                @Override
                public void done(final AVUser user, AVException e) {
                    if (e == null) {
                        // Status 1 marks a banned account: the session that was just created is
                        // torn down through logOut, which also returns to Login.
                        if (UserService.getCurrentUser().getStatus() == 1) {
                            isLogin = false;
                            ToolKits.toast(ctx, "对不起该账号已被查封");
                            logOut();
                            if (mLoadingDialog.isShowing()) {
                                mLoadingDialog.dismiss();
                            }
                        } else {
                            MLApplication.getInstance().isLogin = true;

                            // 保存用户登陆信息
                            final ShareReferanceUtils share = new ShareReferanceUtils(MLApplication.getContext(), "USER");
                            share.setStringValue("user", user.getUsername());
                            share.setStringValue("userId", user.getObjectId());
                            // Credentials are stored under the "USER" preferences as user, userId
                            // and pass.
                            share.setStringValue("pass", passwordStr);

                            // A user whose profile is not inited goes to CreateUserInfo. This
                            // happens before push subscription and chat login, so neither runs on
                            // this path.
                            if (!UserService.getCurrentUser().getIsInited()) {
                                Intent r = new Intent(ctx, CreateUserInfo.class);
                                ctx.startActivity(r);
                                ((Activity) ctx).finish();
                            } else {
                                // 初始化推送
                                initChannel();
                                // 判断是否有公司并且登录环信
                                justHasCompanyAndLoginHX();
                            }
                        }

                    } else {

                        isLogin = false;
                        if (mLoadingDialog.isShowing()) {
                            mLoadingDialog.dismiss();
                        }
                        // LeanCloud error codes choose the message. 215 opens VerifySmsCode with
                        // the phone passed as both phone and user, plus the password. 210 only
                        // closes the dialog. 211 and 213, and also 1, log out and reopen Login.
                        // Any other code is reported as a network problem.
                        if (e.getCode() == 215) {
                            dialog.show();
                            txt_msg.setText("未验证手机号");
                            btn_sure.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    dialog.dismiss();

                                    Intent r = new Intent(ctx, VerifySmsCode.class);
                                    r.putExtra("phone", phone);
                                    r.putExtra("user", phone);
                                    r.putExtra("pass", passwordStr);
                                    ctx.startActivity(r);
                                }
                            });
                        } else if (e.getCode() == 210) {
                            dialog.show();
                            txt_msg.setText("密码错误，请重新填写");
                            btn_sure.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    dialog.dismiss();
                                }
                            });

                        } else if (e.getCode() == 211 || e.getCode() == 213) {
                            dialog.show();
                            txt_msg.setText("用户不存在，请重新填写");
                            btn_sure.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MLApplication.logout();
                                    Intent r = new Intent(ctx, Login.class);
                                    ctx.startActivity(r);
                                    dialog.dismiss();
                                }
                            });

                        } else if (e.getCode() == 1) {
                            dialog.show();
                            txt_msg.setText("请输入你的密码");
                            btn_sure.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MLApplication.logout();
                                    Intent r = new Intent(ctx, Login.class);
                                    ctx.startActivity(r);
                                    dialog.dismiss();
                                }
                            });

                        } else {
                            dialog.show();
                            txt_msg.setText("登录失败，请检查网络，稍后重试");
                            btn_sure.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                        }
                    }
                }
            });

        } else {
            ToolKits.toast(ctx, "账号密码不能为空");
        }
    }

    /**
     * 第三方登陆
     */
    public void thirdLogin(final Context context, final String uid, final String type, final String access_token) {
        // Wraps the access token, platform type and uid into LeanCloud third-party auth data,
        // which loginWithAuthData uses to sign in or create the linked user.
        AVUser.AVThirdPartyUserAuth auth = new AVUser.AVThirdPartyUserAuth(access_token, "", type, uid);
        final AVUser.AVThirdPartyUserAuth finalAuth = auth;
        AVUser.loginWithAuthData(finalAuth, new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser user, AVException e) {
                if (e == null) {
                    // A banned third-party account is sent back to Login and the current screen is
                    // finished.
                    if (UserService.getCurrentUser().getStatus() == 1) {
                        ToolKits.toast(context, "对不起该账号已被查封");
                        Intent intent = new Intent(context, Login.class);
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    } else {
                        DebugUtils.printLogE("=succeed=", "duang!!!!!!!!!");
                        DebugUtils.printLogE("token");
                        // On this path the inited check comes before the login flag and the saved
                        // auth data. An uninited user therefore reaches CreateUserInfo with
                        // neither of them set, and push channels are not subscribed here at all.
                        if (!UserService.getCurrentUser().getIsInited()) {
                            Intent r = new Intent(context, CreateUserInfo.class);
                            context.startActivity(r);
                            ((Activity) context).finish();
                        } else {
                            MLApplication.getInstance().isLogin = true;

                            // 保存用户登陆信息
                            final ShareReferanceUtils share = new ShareReferanceUtils(MLApplication.getContext(), "USER");
                            // Stores access_token, uid and type, so the third-party login can be
                            // rebuilt from preferences instead of a phone and password.
                            share.setStringValue("access_token", access_token);
                            share.setStringValue("uid", uid);
                            share.setStringValue("type", type);

                            // 判断是否有公司并且登录环信
                            justHasCompanyAndLoginHX();
                        }
                    }
                } else {
                    // Code 251 gets its own expired-authorization toast. Every error, whatever its
                    // code, goes back to Login and finishes the current activity.
                    if (e.getCode() == 251) {
                        ToolKits.toast(context, "授权过期，请重新授权登录");
                    }
                    DebugUtils.printLogE("重新登录");
                    Intent intent = new Intent(context, Login.class);
                    context.startActivity(intent);
                    ((Activity) context).finish();
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * 订阅推送频道
     */
    private void initChannel() {
        // Subscribes the two fixed broadcast channels with MainActivity as the target activity.
        // cancleChannel unsubscribes these same two names.
        PushService.subscribe(ctx, "com.aidianbang.NEW_PUBLIC_PUSH", MainActivity.class);
        PushService.subscribe(ctx, "com.aidianbang.NEW_ANROID_PUSH", MainActivity.class);
    }

    /**
     * registerHuanxin
     */
    public void registerHuanxin(final String type) {
        if (isRegisterHuanxin) {
            loginHuanxin();
        } else {
            // The dialog is only shown while the activity is still alive, so nothing is attached
            // to a finishing window.
            if (!((Activity) ctx).isFinishing()) {
                if (!mLoadingDialog.isShowing()) {
                    mLoadingDialog.show();
                }
            }
            // Refreshes the current user first, so the nickname sent to the register function is
            // the server's latest.
            UserService.getCurrentUser().refreshInBackground(new RefreshCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    if (e == null) {
                        Map<String, Object> params = new HashMap<>();
                        MLUser user = UserService.getCurrentUser();
                        // The chat username is the LeanCloud objectId, and the chat password is
                        // its MD5 hash. For example, the register function receives
                        // username=objectId and password=md5(objectId).
                        user.setObjectId(UserService.getCurrentUserId());
                        params.put("username", user.getObjectId());
                        params.put("nickname", user.getNickname());
                        params.put("password", MD5.md5(user.getObjectId()));
                        AVCloud.callFunctionInBackground("register", params, new FunctionCallback<Object>() {

                            @Override
                            public void done(Object type, AVException e) {
                                if (e == null) {
                                    mLoadingDialog.dismiss();
                                    ToolKits.toast(ctx, "恭喜您注册成功，正在登录中");
                                    isRegisterHuanxin = true;
                                    // A new MLUser carrying only the objectId and isInited=true.
                                    // Saving it writes that one flag to the existing user without
                                    // sending the rest of the fields.
                                    MLUser mlUser = new MLUser();
                                    mlUser.setObjectId(UserService.getCurrentUserId());
                                    mlUser.setIsInited(true);
                                    mlUser.saveInBackground();
                                    loginHuanxin();
                                } else {
                                    ToolKits.toast(ctx, "注册失败" + e.getMessage());
                                    isRegisterHuanxin = false;
                                    mLoadingDialog.dismiss();
                                }
                            }
                        });
                    } else {
                        ToolKits.toast(ctx, "注册失败,请检查网络");
                        mLoadingDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * 判断是否有公司并且登陆环信
     */
    public void justHasCompanyAndLoginHX() {
        // A user linked to a company first fetches the full Company, with its founder included.
        // The result is kept in MLApplication.company and in MLCache before the chat login starts,
        // so later screens can read it. A user with no company goes straight to loginHuanxin.
        if (UserService.getCurrentUser().getCompany() != null) {
            DebugUtils.printLogE("===company hasssssssssssss");
            AVQuery<Company> query = new AVQuery<>("Company");
            query.include("founder");
            query.getInBackground(UserService.getCurrentUser().getCompany().getObjectId(), new GetCallback<Company>() {
                public void done(Company company, AVException e) {
                    if (e == null) {
                        if (company != null) {
                            MLApplication.company = company;
                            MLCache.saveCompany(company);
                            DebugUtils.printLogE("==company", company.toString() + " ");
                            loginHuanxin();
                        }
                    } else {
                        // A failed fetch stops the chain here, showing a toast and closing the
                        // dialog, and the chat login is not attempted.
                        ToolKits.toast(ctx, "网络错误");
                        if (mLoadingDialog.isShowing()) {
                            mLoadingDialog.dismiss();
                        }
                    }
                }
            });
        } else {
            DebugUtils.printLogE("===company notttttttttttttttt");
            loginHuanxin();
        }
    }

    /**
     * Huanxin's login
     */
    public void loginHuanxin() {
        ToolKits.judgeIsGetToken();
        DebugUtils.printLogE("===", "loginhuanxin");
        // Shows the dialog unless this is the Splash screen or the activity is already finishing.
        if (!(((Activity) ctx instanceof Splash)) && !((Activity) ctx).isFinishing()) {
            if (!mLoadingDialog.isShowing()) {
                mLoadingDialog.show();
            }
        }
        if (UserService.getCurrentUser() != null) {
            // If the chat client already holds a session, its login is skipped and setup continues
            // at initData.
            if (EaseHelper.getInstance().isLoggedIn()) {
                DebugUtils.printLogE("===", "has been login");
                initData();
            } else {
                DebugUtils.printLogE("===", "never login");
                // Logs into the chat client with the current LeanCloud user id as the username,
                // the same id that registerHuanxin registers.
                EMClient.getInstance().login(UserService.getCurrentUserId(), "EASEMOB_PASSWORD_PLACEHOLDER", new EMCallBack() {

                    @Override
                    public void onSuccess() {
                        // 加载环信通讯录之类的资料
                        initData();

                    }

                    @Override
                    public void onProgress(int progress, String status) {
                        if (!mLoadingDialog.isShowing()) {
                            mLoadingDialog.show();
                        }
                        Log.e("onProgress", "onProgress...");
                    }

                    @Override
                    public void onError(final int code, final String message) {
                        // Chat callbacks can arrive off the main thread, so the error handling is
                        // posted to the activity's UI thread before it touches the dialog or
                        // starts Login.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Log.e("onError", "onError...");
                                isLogin = false;
                                logOut();
                                if (mLoadingDialog.isShowing()) {
                                    mLoadingDialog.dismiss();
                                }
                                ToolKits.toast(ctx, R.string.login_failure_failed);
                                Intent infoInent = new Intent(ctx, Login.class);
                                ctx.startActivity(infoInent);
                                ((Activity) ctx).finish();

                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * 初始化消息和联系人信息
     */
    public void initData() {
        String user = MLContext.getUserLogin("user");
        String pwd = MLContext.getUserLogin("pass");
        String uid = MLContext.getUserLogin("uid");
        String type = MLContext.getUserLogin("type");
        String access_token = MLContext.getUserLogin("access_token");
        if (user.equals("") && pwd.equals("") && uid.equals("") && access_token.equals("")) {
            // 保存用户登陆信息
            final ShareReferanceUtils share = new ShareReferanceUtils(MLApplication.getContext(), "USER");
            share.setStringValue("access_token", access_token);
            share.setStringValue("uid", uid);
            share.setStringValue("type", type);
        }

        // Fetches the time from the server's getNetTime cloud function instead of the device
        // clock, and writes it as both last-login fields. The same write records the device as
        // model and OS release joined by " - " (for example, "Pixel 5 - 11") and the app's
        // versionName.
        AVCloud.callFunctionInBackground("getNetTime", null, new FunctionCallback<Long>() {
            @Override
            public void done(Long time, AVException error) {
                if (error == null) {
                    Date currentDate = new Date(time);
                    MLUser currentUser = new MLUser();
                    currentUser.setObjectId(UserService.getCurrentUserId());
                    currentUser.setLastLoginTime(currentDate);
                    currentUser.setAndroidLastLoginTime(currentDate);
                    currentUser.setSysInfo(Build.MODEL + " - " + Build.VERSION.RELEASE);

                    manager = ctx.getPackageManager();
                    try {
                        // The NameNotFoundException is only printed, so the user is still saved,
                        // just without a version.
                        info = manager.getPackageInfo(ctx.getPackageName(), 0);
                        currentUser.setVersion(info.versionName.toString());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    currentUser.saveInBackground();
                } else {
                    DebugUtils.printLogE("get time error:" + error.getMessage());

                }
            }
        });

        // The current username is set in EaseHelper before groups and conversations are loaded for
        // that account.
        EaseHelper.getInstance().setCurrentUserName(UserService.getCurrentUserId());

        // If loading the local chat data fails, the app logs out, shows a toast and returns to
        // Login. The return below keeps MainActivity from being opened.
        try {
            // 加载群组
            EMClient.getInstance().groupManager().loadAllGroups();
            // 加载聊天记录
            EMClient.getInstance().chatManager().loadAllConversations();
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                public void run() {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                    MLApplication.getInstance().logout();
                    ToolKits.toast(ctx, R.string.login_failure_failed);
                    Intent infoInent = new Intent(ctx, Login.class);
                    ctx.startActivity(infoInent);
                    ((Activity) ctx).finish();
                }
            });
            return;
        }
        // 更新当前用户的nickname
        boolean updatenick = EMClient.getInstance().updateCurrentUserNick(
                MLApplication.currentUserNick.trim());
        // A failed nickname update is only logged and does not stop the login.
        if (!updatenick) {
            Log.e("LoginActivity", "update current user nick fail");
        }

        // The instance flag is only raised if the activity is still alive. The application-wide
        // flag is raised either way.
        if (!((Activity) ctx).isFinishing()) {
            isLogin = true;
        }
        MLApplication.getInstance().isLogin = true;

        // 初始化环信
        MLApplication.getInstance().initEase();
        Intent intent = new Intent(ctx, MainActivity.class);
        ctx.startActivity(intent);
        if (mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        ((Activity) ctx).finish();
    }

    /**
     * Posts to the UI thread of ctx, so ctx must be an Activity.
     */
    protected void runOnUiThread(Runnable runnable) {
        ((Activity) ctx).runOnUiThread(runnable);
    }

    /**
     * 判断距上次登录是否超时，超时则重新加载联系人
     */
    public void checkIsTimeOut() {
        // Both times are formatted to whole seconds and parsed back, so diff counts whole seconds
        // in milliseconds. diff/1000 gives seconds even though the variable is called diffMinutes,
        // and 600 seconds is ten minutes. For example, a last login at 10:00:00 and now 10:09:59
        // gives 599, so nothing happens. At 10:10:00 the value is 600, and the cache is cleared
        // and contacts are reloaded. Parse errors are ignored.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String curDate = sDateFormat.format(new java.util.Date());
        String date = sDateFormat.format(UserService.getCurrentUser().getLastLoginTime());
        try {
            Date d1 = sDateFormat.parse(curDate);
            Date d2 = sDateFormat.parse(date);
            long diff = d1.getTime() - d2.getTime();
            long diffMinutes = diff / (1000);
            if (diffMinutes >= 60 * 10) {
                if (mlCache != null) {
                    mlCache.clearCache();
                }
                MLCache.reloadContact();
            }

        } catch (Exception ex) {

        }
    }

    public void setLastLoginDate() {
        // The timeout check reads the previously stored last-login time, so it has to run before
        // the new server time is fetched and saved below.
        checkIsTimeOut();
        AVCloud.callFunctionInBackground("getNetTime", null, new FunctionCallback<Long>() {
            @Override
            public void done(Long time, AVException error) {
                if (error == null) {
                    Date curDate = new Date(time);
                    // A new MLUser holding only the objectId, so the save updates just the two
                    // login-time fields.
                    MLUser currentUser = new MLUser();
                    currentUser.setObjectId(UserService.getCurrentUserId());
                    currentUser.setLastLoginTime(curDate);
                    currentUser.setAndroidLastLoginTime(curDate);
                    currentUser.saveInBackground();
                }
            }
        });

    }

    /**
     * 退出出当前账号
     */
    public void logOut() {

        // Push channels are dropped first, and the installation is saved afterwards so that the
        // server's installation record reflects the changed subscriptions.
        cancleChannel();
        AVInstallation.getCurrentInstallation().saveInBackground();
        // A separate progress dialog is used, independent of the shared loading dialog, and
        // dismissed once cleanup finishes.
        final LoadingDailog pd = ToolKits.createLoadingDialog(ctx, "请稍等");
        pd.show();
        EaseHelper.getInstance().logout(true, new EMCallBack() {
            @Override
            public void onError(int arg0, String arg1) {
                // A chat logout error is handled like success, so the local LeanCloud session, app
                // state and cache are always cleared.
                onSuccess();
            }

            @Override
            public void onProgress(int arg0, String arg1) {
            }

            @Override
            public void onSuccess() {
                ((Activity) ctx).runOnUiThread(new Runnable() {
                    public void run() {
                        // Clears the LeanCloud session, the app's login state and the cached user
                        // data, then opens Login. It finishes this activity and also the
                        // MainActivity instance if that is still alive, so no signed-in screen
                        // stays on the stack.
                        MLUser.logOut();
                        MLApplication.logout();
                        // 清除用户数据
                        MLCache mlCache = new MLCache(ctx);
                        mlCache.clearCache();
                        pd.dismiss();
                        Intent intent2 = new Intent(ctx, Login.class);
                        ctx.startActivity(intent2);
                        ((Activity) ctx).finish();
                        if (MainActivity.getInstance() != null) {
                            if (!MainActivity.getInstance().isFinishing()) {
                                MainActivity.getInstance().finish();
                            }
                        }


                    }
                });
            }
        });
    }

    /**
     * 关闭推送
     */
    public void cancleChannel() {
        // 退出监听
        PushService.unsubscribe(ctx, UserService.getCurrentUserId());
        // Besides the user's own id channel, these are the two channels from initChannel. After
        // them, one channel per followed id is removed through MLCache.
        PushService.unsubscribe(ctx, "com.aidianbang.NEW_PUBLIC_PUSH");
        PushService.unsubscribe(ctx, "com.aidianbang.NEW_ANROID_PUSH");
        // 关闭关注的订阅
        if (MLCache.getAllFollowId() != null) {
            for (String id : MLCache.getAllFollowId()) {
                MLCache.cancleChannel(id);
            }
        }
    }

    /**
     * A null listener is ignored, and a listener is only replaced when a different one is passed
     * in.
     */
    public void setLoginListener(LoginService.loginCompleteListener l) {
        if (l != null)
            if (mLoginCompleteListener != l) this.mLoginCompleteListener = l;

    }

    /**
     * 自定义监听接口
     */
    public interface loginCompleteListener {
        /**
         * Callback a listener registered through setLoginListener implements to be told the login
         * finished.
         */
        abstract void onComplate();
    }
}
