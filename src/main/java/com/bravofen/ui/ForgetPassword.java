/*
 * Collects a phone number and an SMS code to start a password reset. The retry button asks the
 * backend to text a reset code to the number. It also starts a one-second Timer whose ticks pass
 * through handler to count down 60 seconds on the button, and getted blocks new requests until the
 * count ends. The header's right action checks that both fields are filled and opens
 * CreateNewPassword with the code; the left action goes back to Login. Back closes the screen only
 * on a second press within two seconds.
 */
package com.bravofen.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.bravofen.R;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.model.MLUser;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.Timer;
import java.util.TimerTask;

@ContentView(R.layout.activity_forgetpwd_find)
public class ForgetPassword extends Activity {
	@ViewInject(R.id.mainHeader)
	private HeaderLayout header;
	@ViewInject(R.id.etMobile)
	private EditText etMobile;
	@ViewInject(R.id.etSmsCode)
	private EditText etSmsCode;
	/**
	 * Can be prefilled from the "smsCode" intent extra in onCreate.
	 */
	String smsCode;
	private long mExitTime = 0;
	private final int TIMERMSG = 1;
	private Timer timer;
	/**
	 * Seconds left in the countdown; it goes back to 60 when the count ends.
	 */
	private int time = 60;
	@ViewInject(R.id.btn_sms_retry)
	private TextView btnSmsRetry;

	/**
	 * True from a send request until the countdown ends; while true, taps on the retry button are
	 * ignored.
	 */
	private boolean getted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		setHeaderFunction();
		smsCode = getIntent().getStringExtra("smsCode");
		if (!StringUtils.isEmpty(smsCode)) {
			etSmsCode.setText(smsCode);
		}
	}

	public void setHeaderFunction() {
		header = (HeaderLayout) findViewById(R.id.mainHeader);
		header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
		header.setRightText("下一步");
		header.setLeftText("");
		header.setMiddleText("找回密码");
		header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {

			@Override
			public void onClick() {
				// Only the code goes into the intent; the number is checked for emptiness but not
				// passed on.
				smsCode = etSmsCode.getText().toString();
				String moble = etMobile.getText().toString();
				// 验证手机号
				if (TextUtils.isEmpty(moble)) {
					ToolKits.toast(ForgetPassword.this, R.string.moble_code_empty);
					return;
				}
				if (TextUtils.isEmpty(smsCode)) {
					ToolKits.toast(ForgetPassword.this, R.string.sms_code_empty);
					return;
				}
				Intent createInent = new Intent(ForgetPassword.this,
						CreateNewPassword.class);
				createInent.putExtra("smsCode", smsCode);
				startActivity(createInent);
			}
		});
		header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {

			@Override
			public void onClick() {
				Intent intent = new Intent(ForgetPassword.this, Login.class);
				startActivity(intent);
				finish();
			}
		});
	}

	@OnClick(R.id.btn_sms_retry)
	public void onSmsRetryClick(View view) {
		String phone = etMobile.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			ToolKits.toast(this, "手机号码不能为空");
		} else if (!getted) {
			getted = true;
			timer = new Timer();
			// With delay 0 the first tick fires at once, so the button shows 59s straight away.
			// Timer runs off the main thread, so ticks go through handler to touch views.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					message.what = TIMERMSG;
					handler.sendMessage(message);
				}
			}, 0, 1000);

			// The countdown is already running, so a failed request shows the error but still
			// waits out the 60 seconds.
			MLUser.requestPasswordResetBySmsCodeInBackground(
					etMobile.getText().toString(), new RequestMobileCodeCallback() {
						@Override
						public void done(AVException e) {
							if (e != null) {
								ToolKits.toast(ForgetPassword.this,
										e.getMessage());
							} else {
								ToolKits.toast(ForgetPassword.this, R.string.sms_code_send);
							}
						}
					});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean op;
		// Back never reaches super here, so showExitAlet alone decides whether the screen closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitAlet();
			op = false;
		} else {
			op = super.onKeyDown(keyCode, event);
		}

		return op;
	}

	// 退出程序时弹框提示是否退出程序
	private void showExitAlet() {

		// A first press, or one more than 2000 ms after the last, shows the hint and records the
		// time; a second press within 2000 ms finishes.
		if (System.currentTimeMillis() - mExitTime > 2000) {
			// Toast提示用户

			Toast toast = Toast.makeText(ForgetPassword.this, "再按一次退出程序",
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM, 0, 150);
			toast.show();

			mExitTime = System.currentTimeMillis();

		} else {
			// 退出程序
			finish();
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMERMSG:
				// Ticks 1 to 60 count 59 down to 0; tick 61 cancels the timer and re-enables
				// requests.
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
			default:
				break;

			}
			super.handleMessage(msg);
		}
	};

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
		// Stops the timer and drops queued ticks, so handler never updates views after destroy.
		if (timer != null) {
			timer.cancel();
		}
		handler.removeMessages(TIMERMSG);
		super.onDestroy();
	}

}
