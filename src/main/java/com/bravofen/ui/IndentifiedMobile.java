/*
 * Binds a phone number to the current account through an SMS code. The retry button validates the
 * number, requests a code, and on success starts a one-second Timer whose ticks go through a
 * main-thread Handler that counts down on the button. The header's right action checks that a code
 * was requested for the exact number in the field, then sends number and code to the server. After
 * that it refreshes the current user and moves to the confirmation screen. The phone field, the
 * countdown and getted are shared between these two paths, and onDestroy stops the timer and
 * clears pending ticks.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.RefreshCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.exception.WebDataException;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.service.UserService;
import com.bravofen.service.WebDataService;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@ContentView(R.layout.activity_indentification_mobile)
public class IndentifiedMobile extends BaseActivity {
    private long mExitTime = 0;

    @ViewInject(R.id.btnClose)
    private
    ImageView btnClose;

    @ViewInject(R.id.mainHeader)
    private
    HeaderLayout header;

    @ViewInject(R.id.etPhoneNumber)
    private
    EditText etPhoneNumber;

    @ViewInject(R.id.etSmsCode)
    private
    EditText etSmsCode;

    @ViewInject(R.id.btn_sms_retry)
    private
    TextView btnSmsRetry;

    /**
     * Message code for a timer tick; time counts down the seconds until another code may be
     * requested.
     */
    private final int TIMERMSG = 1;
    private int time=60;
    private Timer timer;
    /**
     * Set only in onSmsRetryClick; the bind action requires it and checks it against the phone
     * field.
     */
    private String phone;
    private LoadingDailog mLoadingDialog;
    /**
     * True while a countdown is running; it blocks new code requests until the handler resets it
     * at zero.
     */
    private boolean getted=false;

    /**
     * Built on the main thread, so timer ticks posted from the Timer thread are handled where the
     * button text can be changed.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIMERMSG: {
                    // The first tick fires right away, so the button shows 59s; after 60 ticks
                    // time reaches 0, and the next tick stops the timer, re-enables requests and
                    // resets time to 60.
                    if (time != 0) {
                        time--;
                        btnSmsRetry.setText(time + "s后再次获取");
                    } else if (time == 0) {
                        timer.cancel();
                        getted=false;
                        btnSmsRetry.setText("获取验证码");
                        time = 60;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);


        mLoadingDialog = ToolKits.createLoadingDialog(IndentifiedMobile.this, "验证中...");
        mLoadingDialog.setText("加载中");

        setHeaderFunction();
    }

    public void setHeaderFunction() {
        header = (HeaderLayout) findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        header.setRightText("下一步");
        header.setMiddleText("绑定手机号");
        header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
            @Override
            public void onClick() {
                // Guards are checked in order, and the first one that fails shows its toast and
                // stops the bind.
                if (StringUtils.isEmpty(etPhoneNumber.getText().toString())) {
                    ToolKits.toast(IndentifiedMobile.this, "手机号不能为空");
                    return;
                }
                if (StringUtils.isEmpty(etSmsCode.getText().toString())) {
                    ToolKits.toast(IndentifiedMobile.this, "验证码不能为空");
                    return;
                }
                // An empty phone means no code request was ever made in this screen.
                if (StringUtils.isEmpty(phone)){
                    ToolKits.toast(IndentifiedMobile.this, "请获取验证码");
                    return;
                }
                // Binding the number already stored as the user's notify phone is refused before
                // any request is sent.
                if (phone.equals(UserService.getCurrentUser().getNotifyPhone())) {
                    ToolKits.toast(IndentifiedMobile.this, "您正在绑定此号码");
                    return;
                }
                // The field may have been edited after the code was sent; the bind only proceeds
                // for the number the code was requested for.
                if(!etPhoneNumber.getText().toString().equals(phone)){
                    ToolKits.toast(IndentifiedMobile.this, "手机号与刚刚填写不一致");
                    return;
                }
                final String smsCode = etSmsCode.getText().toString();
                if (TextUtils.isEmpty(smsCode)) {
                    ToolKits.toast(IndentifiedMobile.this, R.string.sms_code_empty);
                    return;
                }
                mLoadingDialog.show();
                WebDataService.bindPhoneByCode(UserService.getCurrentUserId(),phone, smsCode, new JsonCallBack() {
                    @Override
                    public void success(JSONObject jsonObj) {

                        // The user is refreshed before the success toast and navigation, so a
                        // failed refresh is reported as a bind failure even though the server call
                        // succeeded.
                        UserService.getCurrentUser().refreshInBackground(new RefreshCallback<AVObject>() {
                            @Override
                            public void done(AVObject avObject, AVException e) {
                                mLoadingDialog.dismiss();
                                if (e==null) {
                                    if (timer != null) timer.cancel();
                                    ToolKits.toast(IndentifiedMobile.this, "绑定成功");
                                    UserService.getCurrentUser().refreshInBackground(null);
                                    final Intent infoInent = new Intent(IndentifiedMobile.this, IdentificationMobileConfirm.class);
                                    infoInent.putExtra("phone",phone);
                                    startActivity(infoInent);
                                    finish();
                                } else {
                                    ToolKits.toast(IndentifiedMobile.this, "绑定失败,请检查网络");
                                }
                            }
                        });
                    }

                    @Override
                    public void error(WebDataException exception) {
                        mLoadingDialog.dismiss();
                        ToolKits.toast(IndentifiedMobile.this, "绑定失败:" + exception.getMessage());
                    }

                });
            }
        });
        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
    }


    @OnClick(R.id.btn_sms_retry)
    public void onSmsRetryClick(View view) {
        // The field value is stored before the checks below, so it is kept even when the request
        // is then blocked or rejected.
        phone = etPhoneNumber.getText().toString();
        if(StringUtils.isEmpty(phone)) {
            ToolKits.toast(this, "手机号不能为空");
            return;
        }
        if(getted)return;

        // Accepts any 11-character value starting with '1'; the other characters are not checked
        // to be digits.
        if (phone.length() == 11 && phone.charAt(0) == '1') {
            mLoadingDialog.show();
            UserService.getSmsCode(this, phone, new UserService.GetSmsCodeListener() {
                @Override
                public void onSucceed() {
                    mLoadingDialog.dismiss();
                    getted=true;
                    timer = new Timer();
                    // No initial delay and a 1000 ms period, so each tick lowers the countdown by
                    // one second.
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {

                            Message message = new Message();
                            message.what = TIMERMSG;
                            handler.sendMessage(message);
                        }

                    }, 0, 1000);
                }

                @Override
                public void onFail() {
                    mLoadingDialog.dismiss();
                    // Clearing the flag lets the user press retry again straight away after a
                    // failed request.
                    getted=false;
                }
            });


        } else {
            ToolKits.toast(this, "手机号无效");
        }
    }




    @Override
    protected void onDestroy() {
        // Stopping the timer and dropping queued ticks keeps the handler from updating the button
        // after the activity is destroyed.
        if (timer != null) timer.cancel();
        handler.removeMessages(TIMERMSG);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
