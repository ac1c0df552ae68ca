/*
 * Validates a phone number and password, then signs up using the phone as the account name and as
 * the phone. On success it moves to SMS verification carrying the credentials; the back arrow
 * returns to Login.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SignUpCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.service.UserService;
import com.bravofen.util.ToolKits;

/**
 * 注册: signs up with the phone as account name, then VerifySmsCode checks the phone by SMS.
 */
@ContentView(R.layout.activity_register)
public class Register extends BaseActivity {
	@ViewInject(R.id.mainHeader)
	private HeaderLayout header;
	@ViewInject(R.id.etPhone)
	private EditText etPhone;
	@ViewInject(R.id.etPassword)
	private EditText etPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
		header.setRightText("下一步");
		header.setMiddleText("注册");
		header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
			@Override
			public void onClick() {
				startActivity(new Intent(Register.this, Login.class));
				finish();
			}
		});
		header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
			@Override
			public void onClick() {
				register();
			}
		});
	}

	/**
	 * Checks run in order: empty phone, length other than 11, empty password. The first failure
	 * toasts and stops. Only the phone is trimmed, so spaces around the password are kept.
	 */
	private void register() {
		final String phone = etPhone.getText().toString().trim();
		final String pwd = etPassword.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			ToolKits.toast(this, R.string.moble_code_empty);
		} else if (phone.length() != 11) {
			ToolKits.toast(this, "手机号码格式错误");
		} else if (TextUtils.isEmpty(pwd)) {
			ToolKits.toast(this, "请输入密码");
		} else {
			// The dialog cannot be cancelled by the user; each way out of the sign-up, either the
			// callback or the caught AVException, dismisses it.
			showLoadingDialog("注册中", false);
			try {
				// signUp is declared to throw AVException, so errors can arrive here synchronously
				// as well as later through done.
				UserService.signUp(phone, pwd, phone, new SignUpCallback() {
					@Override
					public void done(AVException e) {
						cancelLoading();
						if (e == null) {
							// VerifySmsCode sends the code to "user" and logs in with "user"/"pass".
							Intent intent = new Intent(Register.this, VerifySmsCode.class);
							intent.putExtra("phone", phone);
							intent.putExtra("user", phone);
							intent.putExtra("pass", pwd);
							startActivity(intent);
							// Register finishes itself so that going back from verification does
							// not return to this form.
							finish();
						} else {
							ToolKits.toast(Register.this, e.getMessage());
						}
					}
				});
			} catch (AVException e) {
				cancelLoading();
				ToolKits.toast(this, e.getMessage());
			}
		}
	}
}
