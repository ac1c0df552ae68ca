/*
 * Phone and password login screen. onLoginClick checks that both fields are filled, phone first,
 * and hands them to LoginService. Back goes to the Login screen instead of just closing.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.service.LoginService;
import com.bravofen.util.ToolKits;

/**
 * 手机号密码登录
 */
@ContentView(R.layout.activity_login_test)
public class LoginTest extends BaseActivity {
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
		header.setRightText("");
		header.setMiddleText("登录");
		header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
			@Override
			public void onClick() {
				// Back opens Login before finishing, so Login is shown next even when this screen
				// was started without it below.
				startActivity(new Intent(LoginTest.this, Login.class));
				finish();
			}
		});
	}

	@OnClick(R.id.btnLogin)
	public void onLoginClick(View view) {
		// The phone is trimmed but the password is not, so spaces in a password count.
		String phone = etPhone.getText().toString().trim();
		String pwd = etPassword.getText().toString();
		// Only the first empty field is reported; a blank phone hides a blank password.
		if (TextUtils.isEmpty(phone)) {
			ToolKits.toast(this, R.string.moble_code_empty);
		} else if (TextUtils.isEmpty(pwd)) {
			ToolKits.toast(this, "请输入密码");
		} else {
			// LoginService saves the phone and password for the next start and opens the next screen.
			new LoginService(this).login(phone, pwd);
		}
	}
}
