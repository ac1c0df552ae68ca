/*
 * Verifies the SMS code sent to a phone number after registration, then either logs in or moves on
 * to profile setup. onCreate asks the backend to send a code to the "user" extra and starts a
 * once-per-second Timer whose ticks are posted to the handler, which counts down from 60 and
 * re-enables the retry button at zero. The header's right button sends the typed code for
 * verification. The retry button resends a code and restarts the countdown, but only after the
 * previous countdown has ended. The countdown and the retry click share the getted flag and the
 * time counter.
 */
package com.bravofen.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVMobilePhoneVerifyCallback;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.bravofen.R;
import com.bravofen.base.MLApplication;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.HeaderLayout.HeaderStyle;
import com.bravofen.custom.HeaderLayout.onLeftContainerListener;
import com.bravofen.custom.HeaderLayout.onRightContainerListener;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.MLUser;
import com.bravofen.service.LoginService;
import com.bravofen.service.UserService;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 功能描述：注册完成时，验证手机
 */
@SuppressLint("HandlerLeak")
@ContentView(R.layout.activity_register_2)
public class VerifySmsCode extends Activity{

	private LoadingDailog mLoadingDialog;

	@ViewInject(R.id.etSmsCode)
	private EditText etSmsCode;

	@ViewInject(R.id.btn_sms_retry)
	private TextView btnSmsRetry;

	@ViewInject(R.id.mainHeader)
	private HeaderLayout header;

	private LoginService myLoginSevice;

	/**
	 * Time of the last back press in milliseconds; starting at 0 means the first press always
	 * shows the exit hint.
	 */
	private long mExitTime = 0;// 退出

	/**
	 * Background timer that drives the countdown; a new instance is created on each resend because
	 * a cancelled Timer cannot be rescheduled.
	 */
	private Timer timer;
	private final int TIMERMSG = 1;
	/**
	 * Seconds left in the countdown; the handler resets it to 60 once it reaches 0.
	 */
	private int time = 60;
	/**
	 * True while a countdown is running, which makes onSmsRetryClick ignore taps; it starts true
	 * because onCreate starts a countdown straight away.
	 */
	private boolean getted = true;
	/**
	 * Credentials taken from the launching intent and used only to log in after the code verifies;
	 * username reads the same "user" extra as the phone number.
	 */
	private String username, password;
	private String userId;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);

        mLoadingDialog = ToolKits.createLoadingDialog(VerifySmsCode.this, "验证中...");
        mLoadingDialog.setText("加载中");
		setHeaderFunction();

        Intent intent = getIntent();
        String phone = intent.getStringExtra("user");
        username = intent.getStringExtra("user");
        password = intent.getStringExtra("pass");

        // Sends the first code immediately; on failure the error code and the message appear as
        // two separate toasts.
        MLUser.requestMobilePhoneVerifyInBackground(phone, new RequestMobileCodeCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    ToolKits.toast(VerifySmsCode.this, R.string.sms_code_send);
                } else {
                    ToolKits.toast(VerifySmsCode.this, e.getCode() + "");
                    ToolKits.toast(VerifySmsCode.this, e.getMessage());
                }
            }
        });

		// 获取短信验证码 倒计时
		timer = new Timer();
		// Ticks run on the timer's own thread, so each tick only posts a message and the handler
		// updates the button on the thread that created it. A delay of 0 makes the first tick fire
		// at once.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = TIMERMSG;
				handler.sendMessage(message);
			}
		}, 0, 1000);
	}

	public void setHeaderFunction() {
		header = (HeaderLayout) findViewById(R.id.mainHeader);
		header.init(HeaderStyle.IMG_TITLE_TEXT);
		header.setRightText("下一步");
		header.setMiddleText("注册");
		header.setRighttContainerClickListener(new onRightContainerListener() {

			@Override
			public void onClick() {
				// An empty entry is rejected locally without a network call.
				final String smsCode = etSmsCode.getText().toString();
				if (StringUtils.isEmpty(smsCode)) {
					ToolKits.toast(VerifySmsCode.this, R.string.sms_code_empty);
				} else {
					mLoadingDialog.show();
					// 验证手机短信验证码
					MLUser.verifyMobilePhoneInBackground(smsCode,
							new AVMobilePhoneVerifyCallback() {
								@Override
								public void done(AVException e) {
                                    mLoadingDialog.dismiss();
									if (e == null) {
                                        // Stops the countdown once the code is accepted so the
                                        // retry label stops changing.
                                        timer.cancel();
                                        // With no login session yet, LoginService logs in with the
                                        // stored credentials; otherwise the profile-completion
                                        // screen opens directly.
                                        if (!MLApplication.getInstance().isLogin) {
                                            // 如果没有登陆那么先登陆一下
                                            myLoginSevice = new LoginService(VerifySmsCode.this);
                                            myLoginSevice.login(username, password);
                                        } else {
                                            // 已登录则进入完善资料
                                            Intent infoInent = new Intent(VerifySmsCode.this, CreateUserInfo.class);
                                            startActivity(infoInent);
                                        }
									} else {
										ToolKits.toast(VerifySmsCode.this, e.getCode() + e.getMessage());
									}
								}
							});
				}
			}
		});

		// 返回注册界面
		header.setLeftContainerClickListener(new onLeftContainerListener() {
			@Override
			public void onClick() {
				// Starts a new Register screen without finishing this one, so this activity stays
				// on the back stack.
				Intent intent = new Intent(VerifySmsCode.this, Register.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * 获取短信验证码
	 * 
	 * @param view
	 */
	@OnClick(R.id.btn_sms_retry)
	public void onSmsRetryClick(View view) {
		// Runs only after the countdown has finished and set getted to false.
		if (!getted) {
			String phone = "";
			// Prefers the current user's phone number; otherwise falls back to the "user" extra
			// and returns without sending if that is empty.
			if (null != UserService.getCurrentUser()
					&& null != UserService.getCurrentUser()
							.getMobilePhoneNumber()) {
				phone = UserService.getCurrentUser().getMobilePhoneNumber();
			} else {
				phone = this.getIntent().getStringExtra("user");
				if (StringUtils.isEmpty(phone) || phone == null) {
					return;
				}
			}
			// Set before the request is made so that repeated taps while the resend is pending are
			// ignored.
			getted = true;
			timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					Message message = new Message();
					message.what = TIMERMSG;
					handler.sendMessage(message);
				}
			}, 0, 1000);
			MLUser.requestMobilePhoneVerifyInBackground(phone,
					new RequestMobileCodeCallback() {

						@Override
						public void done(AVException e) {
							if (e == null) {
								ToolKits.toast(VerifySmsCode.this, R.string.sms_code_resend);
							} else {
								ToolKits.toast(VerifySmsCode.this, "发送失败" + e.getCode());
                                ToolKits.toast(VerifySmsCode.this, e.getMessage());
							}
						}
					});
		}
	}

	// Handler,处理短信验证码倒计时
	private Handler handler = new Handler() {
		// Runs on the main thread. Trace: the first tick turns 60 into 59 and shows "59s". The
		// tick that finds time at 0 comes about 60 seconds after the first one; it cancels the
		// timer, clears getted, restores the button label and resets time to 60 for the next
		// round.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMERMSG:
				if (time != 0) {
					time--;
					btnSmsRetry.setText(time + "s后再次获取");
				} else if (time == 0) {
					timer.cancel();
					getted = false;
					btnSmsRetry.setText("获取验证码");
					time = 60;
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Back键监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed to the double-press exit check and reported as not handled; other keys
		// get the default handling.
		boolean result = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitAlet();
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * 连接两次退出程序
	 */
	private void showExitAlet() {
		// A press more than 2000 ms after the previous one only shows the hint and records the
		// time. For example, with presses at 10,000 and 11,500 ms, the second press finishes the
		// activity.
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			Toast toast = Toast.makeText(this, "再按一次退出程序",
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM, 0, 150);
			toast.show();

			mExitTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Stops the timer and drops queued ticks so the handler does not update views after the
		// activity is gone.
		if (timer != null) {
			timer.cancel();
		}
		handler.removeMessages(TIMERMSG);
		super.onDestroy();
	}

}
