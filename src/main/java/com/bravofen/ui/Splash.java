/*
 * Acts as the launch screen that routes a user to the welcome pages, the login screen, or an
 * automatic login from stored credentials. onCreate finishes at once when the activity was only
 * brought to the front or the application already reports a running activity, so the routing is
 * not repeated. Otherwise onStart posts a 200 ms delayed check: a first run goes to
 * WelcomeActivity, no network shows a toast and stays here, stored user and password call login,
 * stored third-party uid, type and token call thirdLogin, and anything else opens Login.
 */
package com.bravofen.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.bravofen.R;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLContext;
import com.bravofen.base.SystemConfigManager;
import com.bravofen.service.LoginService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.NetworkUtils;
import com.bravofen.util.ToolKits;

/**
 * 欢迎界面与导航页
 */
public class Splash extends Activity {

    /**
     * Inside the delayed runnable, locals with the same names shadow these fields, so the fields
     * themselves are not assigned there.
     */
    String type, access_token, uid;
    private RelativeLayout rootLayout;
    private AnimationDrawable animDance;
    public MLApplication mlApplication;// application对象
    private LoginService myLoginSevice;
    private boolean isLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // 如果用户按下 Home 键而且此 Activity 在运行，防止导航页或登录页重复执行
            finish();
            return;
        } else {
            mlApplication = MLApplication.getInstance();
            if (mlApplication.isHasActivity()) {
                finish();
                return;
            } else {
                // Created only on this path; the delayed routing uses it for both kinds of login.
                myLoginSevice = new LoginService(this);
                setContentView(R.layout.activity_flash);
                rootLayout = (RelativeLayout) findViewById(R.id.splash_root);
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted on every start of the activity, so coming back to a splash that is still open
        // runs the routing again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (SystemConfigManager.getInstance(Splash.this).isFirstRun()) {
                    DebugUtils.printLogE("====", "is first run");
                    Intent intent = new Intent(Splash.this,
                            WelcomeActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    DebugUtils.printLogE("====", "is second run");
                    if (!NetworkUtils.isNetworkAvailable(Splash.this)) {
                        // Without a network the splash stays open with only a toast, and nothing
                        // navigates.
                        ToolKits.toast(Splash.this, "世界上最遥远的距离就是断网");
                    } else {
                        // 先查看本地是否有存储数据
                        String user = MLContext.getUserLogin("user");
                        String pwd = MLContext.getUserLogin("pass");
                        String uid = MLContext.getUserLogin("uid");
                        String type = MLContext.getUserLogin("type");
                        String access_token = MLContext
                                .getUserLogin("access_token");
                        // 调试函数
                        DebugUtils.printLogE("==login", "==login==user:" + user);
                        // The password and access token are masked in the log, while the other
                        // values are printed.
                        DebugUtils.printLogE("==login", "==login==pwd:***");
                        DebugUtils.printLogE("==login", "==login==uid:" + uid);
                        DebugUtils.printLogE("==login", "==login==type:" + type);
                        DebugUtils.printLogE("==login", "==login==access_token:***");
                        // Password login takes priority when both user and password are stored;
                        // third-party login needs all three of uid, access token and type to be
                        // non-empty.
                        if (!(user.equals("")) && !(pwd.equals(""))) {
                            // Splash does not finish itself on either login path, unlike the
                            // welcome and login branches.
                            myLoginSevice.login(user, pwd);
                        }
                        // 第三方登录
                        else if ((!uid.equals("") && !access_token.equals("") && !type
                                .equals(""))) {
                            DebugUtils.printLogE("==login", "==login==can save 3");
                            // These re-read the same stored keys into the runnable's locals, which
                            // already hold those values.
                            uid = MLContext.getUserLogin("uid");
                            type = MLContext.getUserLogin("type");
                            access_token = MLContext
                                    .getUserLogin("access_token");
                            myLoginSevice.thirdLogin(Splash.this, uid, type,
                                    access_token);
                        } else {
                            Intent intent = new Intent(Splash.this, Login.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            }
        }, 200);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private static final int sleepTime = 2000;
}
