/*
 * Lets a user set a new password after SMS verification, using the code passed in the launching
 * Intent's "smsCode" extra. The header's right action checks the two entries, shows a loading
 * dialog and calls MLUser.resetPasswordBySmsCodeInBackground. On success it opens Login with a
 * "str" extra and finishes. The left action returns to ForgetPassword with the same code. A text
 * watcher shows a button that toggles whether the password is visible.
 */
package com.bravofen.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.MLUser;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

@ContentView(R.layout.activity_forgetpwd_create)
public class CreateNewPassword extends Activity {
	/**
	 * 顶层标题
	 */
	@ViewInject(R.id.mainHeader)
	private HeaderLayout header;
	/**
	 * 密码
	 */
	@ViewInject(R.id.etPassword)
	private EditText etPassword;
	
	
	@ViewInject(R.id.etPasswordConfirm)
	private EditText etPasswordConfirm;

	/**
	 * 是否显示密码
	 */
	private boolean isShowPwd = false;
	/**
	 * 是否显示密码按钮
	 */
	@ViewInject(R.id.btnShowPwd)
	private ImageView btnShowPwd;

	private long mExitTime = 0;
	/**
	 * loading框
	 */
	private LoadingDailog mLoadingDialog;
	
	private String smsCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before initview so both header actions can use it; getStringExtra gives null when
		// the extra is absent.
		smsCode = getIntent().getStringExtra("smsCode");
		// Binds the annotated fields, which initview dereferences at once, so this must run first.
		ViewUtils.inject(this);
		initview();
		// The dialog is only shown from the submit click, which cannot fire until onCreate has
		// returned, so building it after initview is enough. setText then replaces the initial
		// message.
		mLoadingDialog = ToolKits.createLoadingDialog(this, "登陆中...");
		mLoadingDialog.setText("请稍等");
	}

	private void initview() {
		header = (HeaderLayout) this.findViewById(R.id.mainHeader);
		header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
		header.setRightText("下一步");
		header.setLeftText("");
		header.setMiddleText("创建新密码");
		header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {

			@Override
			public void onClick() {
				String password = etPassword.getText().toString();
				// The length must be 6 to 16 inclusive: 5 characters fail, 6 and 16 pass, 17
				// fails.
				if (TextUtils.isEmpty(password) || password.length() < 6 || password.length() > 16) {
					ToolKits.toast(CreateNewPassword.this, R.string.password_hint);
					return;
				} else if (StringUtils.isEmpty(etPasswordConfirm.getText()
						.toString())) {
					ToolKits.toast(CreateNewPassword.this, "请确认密码");
					return;
				} else if (!etPasswordConfirm.getText().toString()
						.equals(password)) {
					ToolKits.toast(CreateNewPassword.this, "两次输入的密码不一致");
					return;
				} else {
					mLoadingDialog.show();
					// Both branches of the callback dismiss the dialog, so it never stays on
					// screen after a reply.
					MLUser.resetPasswordBySmsCodeInBackground(smsCode,
							password, new UpdatePasswordCallback() {
								@Override
								public void done(AVException e) {
									if (e == null) {
										mLoadingDialog.dismiss();
										Intent intent = new Intent(
												CreateNewPassword.this,
												Login.class);
										intent.putExtra("str", "修改成功");
										startActivity(intent);
										finish();
									} else {
										// The code and message are joined with no separator, so
										// they run together in the toast.
										ToolKits.toast(CreateNewPassword.this,
												e.getCode() + e.getMessage());
										mLoadingDialog.dismiss();
									}
								}
							});
				}
			}
		});
		header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
			
			@Override
			public void onClick() {
				Intent intent = new Intent(CreateNewPassword.this,
						ForgetPassword.class);
				// Passes the code back so the previous screen can reuse it.
				intent.putExtra("smsCode", smsCode);
				startActivity(intent);
				finish();
				
			}
		});
		etPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int previousLength, int currentLength) {
				// The toggle appears only while the field has text. A fresh click listener is set
				// on every edit, but isShowPwd is a field, so the visibility state carries over.
				// Hiding the button does not reset the transformation.
				if (!StringUtils.isEmpty(etPassword.getText().toString())) {
					btnShowPwd.setVisibility(View.VISIBLE);
					btnShowPwd.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (isShowPwd) {
								isShowPwd = false;
								btnShowPwd
										.setBackgroundDrawable(CreateNewPassword.this
												.getResources()
												.getDrawable(
														R.drawable.icon_pwd_unshow));
								etPassword
										.setTransformationMethod(PasswordTransformationMethod
												.getInstance());
								// Moves the cursor back to the end of the text after the
								// transformation changes.
								if (etPassword.length() > 0) {
									etPassword.setSelection(etPassword.length());
								}
							} else {
								isShowPwd = true;
								btnShowPwd
										.setBackgroundDrawable(CreateNewPassword.this
												.getResources()
												.getDrawable(
														R.drawable.icon_pwd_show));
								etPassword
										.setTransformationMethod(HideReturnsTransformationMethod
												.getInstance());
								if (etPassword.length() > 0) {
									etPassword.setSelection(etPassword.length());
								}
							}
						}
					});
				} else {
					btnShowPwd.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Both state hooks only call super. Nothing besides the framework's own view state is saved,
	 * and smsCode is read again from the Intent in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

}
