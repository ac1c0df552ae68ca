/*
 * Lets the user type feedback and send it from the header's right button. Non-empty text is stored
 * as a Feedback record with the current user, device model, OS release, app version and status 0,
 * and is saved in the background. The left header button closes the screen without sending.
 */
package com.bravofen.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.model.Feedback;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

@ContentView(R.layout.activity_feedback)
public class FeedBack extends BaseActivity {
	
	@ViewInject(R.id.edtFeedback)
	private EditText edtFeedback;
	
	/**
	 * Looked up by id in onCreate rather than injected like edtFeedback.
	 */
	private HeaderLayout header;
	
	/**
	 * Both are filled in each time send is pressed, only to read the app's versionName.
	 */
	private PackageManager manager;
	private PackageInfo info = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this); // 注入view和事件
		
		header=(HeaderLayout) findViewById(R.id.mainHeader);
		header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
		header.setRightText("发送");
		header.setMiddleText("意见反馈");
		//发送
		header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
			
			@Override
			public void onClick() {
				final String feedbackStr = edtFeedback.getText().toString().trim();
				// The input is trimmed first, so text of only spaces counts as empty and nothing
				// is saved.
				if (StringUtils.isEmpty(feedbackStr)) {
					ToolKits.toast(FeedBack.this, "不能提交空消息");
				}else {
					final Feedback mlFeedback = new Feedback();
					// An MLUser holding only the current user's object id serves as the reference
					// to that user.
					MLUser curUser=new MLUser();
					curUser.setObjectId(UserService.getCurrentUserId());
					mlFeedback.setAdvise(feedbackStr);
					mlFeedback.setStatus(0);
					mlFeedback.setUser(curUser);
					
					//手机型号 系统
					mlFeedback.setSysInfo(Build.MODEL+" - "+Build.VERSION.RELEASE);
					//获取版本信息
			        manager = getPackageManager();
					// If the package lookup fails, the version stays unset and the feedback is
					// still saved.
					try {
						info = manager.getPackageInfo(getPackageName(), 0);
						mlFeedback.setVersion(info.versionName.toString());
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// Only a successful save clears the text and closes the screen. On failure
					// a message is shown and the text stays, so the user can send again.
					mlFeedback.saveInBackground(new SaveCallback() {
						
						@Override
						public void done(AVException arg0) {
							if (arg0==null) {
								// The field is cleared and its hint restored before finish()
								// closes the screen.
								edtFeedback.setText("");
								edtFeedback.setHint(getResources().getString(R.string.feedback));
								ToolKits.toast(FeedBack.this, "反馈成功");
								finish();
							} else {
								ToolKits.toast(FeedBack.this, "反馈失败，请重试");
							}
						}
					});
				}
			}
		});
		//返回
		header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
			
			@Override
			public void onClick() {
				finish();
			}
		});
	}
	
	/**
	 * Only delegates to the superclass, as does onRestoreInstanceState below.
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
